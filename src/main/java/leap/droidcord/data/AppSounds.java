/*
 * Lists the audio assets in the "sounds" asset folder once, caches them, and converts between
 * sound ids and chat message text. getSounds fills a static cache on its first call and hands out
 * copies of it, and findById searches one of those copies. buildMessage wraps an id between
 * MESSAGE_PREFIX and MESSAGE_SUFFIX, and extractSoundId reverses this. extractSoundId returns null
 * when the text doesn't match that form or the id is empty.
 */
package leap.droidcord.data;

import android.content.Context;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public final class AppSounds {
    public static final String MESSAGE_PREFIX = "[[discroto-sound:";
    public static final String MESSAGE_SUFFIX = "]]";

    /**
     * Filled once by getSounds under the class lock and never reset, so assets that appear later
     * are not picked up.
     */
    private static Vector<SoundInfo> cachedSounds;

    private AppSounds() {
    }

    public static synchronized Vector<SoundInfo> getSounds(Context context) {
        if (cachedSounds != null) {
            // A copy is returned so callers can't change the shared cache.
            return new Vector<SoundInfo>(cachedSounds);
        }

        // The cache is set before listing, so a null listing or an exception still leaves it
        // non-null and later calls won't retry.
        cachedSounds = new Vector<SoundInfo>();
        try {
            String[] names = context.getAssets().list("sounds");
            if (names == null) {
                return new Vector<SoundInfo>(cachedSounds);
            }
            // Sorting ignores case, so "alarm.wav" comes before "Beep.mp3".
            Arrays.sort(names, new Comparator<String>() {
                @Override
                public int compare(String left, String right) {
                    return left.compareToIgnoreCase(right);
                }
            });

            for (int i = 0; i < names.length; i++) {
                String fileName = names[i];
                if (fileName == null) {
                    continue;
                }
                String lower = fileName.toLowerCase();
                // Matching runs on the lower-cased name, so "Ding.MP3" is kept.
                if (!lower.endsWith(".mp3") && !lower.endsWith(".wav") && !lower.endsWith(".ogg")) {
                    continue;
                }
                // "ding.mp3" and "ding.wav" both get id "ding"; findById then returns the first in
                // sorted order.
                String id = stripExtension(fileName);
                cachedSounds.add(new SoundInfo(
                        id,
                        fileName,
                        "sounds/" + fileName,
                        buildTitle(id)
                ));
            }
        } catch (Exception e) {
            // Unreadable assets leave whatever was collected so far in the cache
        }

        return new Vector<SoundInfo>(cachedSounds);
    }

    public static SoundInfo findById(Context context, String soundId) {
        Vector<SoundInfo> sounds = getSounds(context);
        for (int i = 0; i < sounds.size(); i++) {
            SoundInfo sound = sounds.get(i);
            // A null soundId never matches, so the method returns null.
            if (sound.id.equals(soundId)) {
                return sound;
            }
        }
        return null;
    }

    public static String buildMessage(String soundId) {
        return MESSAGE_PREFIX + soundId + MESSAGE_SUFFIX;
    }

    public static String extractSoundId(String content) {
        if (content == null || !content.startsWith(MESSAGE_PREFIX) || !content.endsWith(MESSAGE_SUFFIX)) {
            return null;
        }
        String soundId = content.substring(
                MESSAGE_PREFIX.length(),
                content.length() - MESSAGE_SUFFIX.length()
        );
        // "[[discroto-sound:ding]]" yields "ding", while the prefix directly followed by the
        // suffix yields null.
        return soundId.length() == 0 ? null : soundId;
    }

    private static String stripExtension(String fileName) {
        // The last dot is used, so "a.b.mp3" becomes "a.b".
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    // Turns an id like "my_sound-name" into "My Sound Name"
    private static String buildTitle(String soundId) {
        // A name made only of separators, such as "_-_", trims to empty and gets the fallback
        // title.
        String normalized = soundId.replace('-', ' ').replace('_', ' ').trim();
        if (normalized.length() == 0) {
            return "Sonido";
        }

        StringBuffer out = new StringBuffer(normalized.length());
        boolean capitalize = true;
        for (int i = 0; i < normalized.length(); i++) {
            char current = normalized.charAt(i);
            if (capitalize && Character.isLetter(current)) {
                out.append(Character.toUpperCase(current));
                capitalize = false;
            } else {
                out.append(current);
                // Only a space re-arms capitalization, and a leading non-letter uses it up, so
                // "2nd_song" becomes "2nd Song".
                capitalize = current == ' ';
            }
        }
        return out.toString();
    }

    public static class SoundInfo {
        public final String id;
        public final String fileName;
        public final String assetPath;
        public final String title;

        SoundInfo(String id, String fileName, String assetPath, String title) {
            this.id = id;
            this.fileName = fileName;
            this.assetPath = assetPath;
            this.title = title;
        }
    }
}
