package util;

/**
 * A saved resource: its MIME type and bytes.
 */
public final class ResourceData {
    public final String mimeType;
    public final byte[] data;

    public ResourceData(String mimeType, byte[] data) {
        this.mimeType = mimeType;
        this.data = data;
    }
}
