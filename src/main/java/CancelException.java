import java.io.IOException;

/**
 * Thrown when the user cancels a catalog download; an IOException so that it passes up through the
 * XML parser to CatalogManager.run.
 */
public class CancelException extends IOException {
}
