package leap.droidcord.model;

/** Something that s.icons shows an image for, fetched from the CDN. */
public interface HasIcon {
    Long getIconID();

    /** The image's hash, or null when it has none. */
    String getIconHash();

    /** The CDN folder: server icons and user avatars live under different paths. */
    String getIconType();
}
