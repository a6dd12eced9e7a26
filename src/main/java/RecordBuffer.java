/** Treats a byte array as a buffer and supports read/write for the
  * following data types: '|'-terminated strings (one byte per char),
  * 16-bit values and single-byte chars. An empty or null string is
  * written as the separator alone and read back as null. */

public final class RecordBuffer {
    private int position = 0;
    private byte[] data = null;
    /**
     * A single static array is shared. recycle puts a buffer's array here and the next
     * RecordBuffer(int) that fits takes it.
     */
    private static byte[] pool = null; // array kept by recycle() for the next buffer
    
    private static final byte SEPARATOR = (byte)'|';
    
    public RecordBuffer (byte[] data) {
        this.data = data;
    }
    
    public RecordBuffer (int capacity) {
        // A pooled array may be longer than asked for and may hold old bytes. size(), not the
        // array length, gives the written length.
        if (pool != null && pool.length >= capacity) {
            this.data = pool;
            pool = null;
        } else this.data = new byte[capacity];
    }
    
    public String readString () {
        int start = position;
        // Reading stops at '|', so a string that contained '|' when written reads back as two
        // fields.
        while (data[position] != SEPARATOR && position < data.length)
            position++;
        String s;
        // An empty field reads back as null, so "" and null cannot be told apart.
        if (position == start) s = null;
        else s = new String (data, start, position - start);
        position++;
        
        return s;
    }
    
    public int readShort () {
        // The low byte comes first and the high byte is sign-extended, giving -32768..32767. For
        // example, 0xFF 0xFF reads as -1.
        return (data[position++]&0xFF) + (data[position++]<<8);
    }
    
    public char readChar () {
        return (char)(data[position++]&0xFF);
    }
    
    public void writeString (String s) {
        int size;
        if (s == null) size = 0; else size = s.length();
        ensureCapacity (size + 1);
        for (int i = 0; i < size; i++)
            data[position++] = (byte)s.charAt(i);
        data[position++] = SEPARATOR;
    }

    public void writeShort (int i) {
        ensureCapacity (2);
        data[position++] = (byte)(i&0xFF);
        data[position++] = (byte)((i>>8)&0xFF);
    }
    
    public void writeChar (char c) {
        ensureCapacity (1);
        data[position++] = (byte)(c&0xFF);
    }
    
    public byte[] getData () {
        return data;
    }
    
    public int size () {
        return position;
    }
    
    private void ensureCapacity (int desiredCapacity) {
        if (position + desiredCapacity > data.length) {
            // The array grows to exactly the size needed, copying the old contents.
            byte[] newData = new byte[position + desiredCapacity];
            System.arraycopy (data, 0, newData, 0, data.length);
            data = newData;
        }
    }
    
    public void recycle () {
        // The pool keeps the larger of the pooled array and this one. After recycle this buffer
        // has no array and must not be written again.
        if (pool == null || pool.length < data.length)
            pool = data;
        data = null;
        position = 0;
    }
}
