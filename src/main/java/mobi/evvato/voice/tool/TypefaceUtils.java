/*
 * Loads each font listed in Type from the app assets once and serves later requests from a static
 * cache.
 */
package mobi.evvato.voice.tool;

import android.graphics.Typeface;

import java.util.HashMap;

import mobi.evvato.voice.App;

public class TypefaceUtils {

    public enum Type {
        symbolaemoji("fonts/Symbola-Emoji.ttf");

        public String path;

        Type(String path) {
            this.path = path;
        }
    }

    private static HashMap<Type, Typeface> types;

    /**
     * The first call creates every font in Type, not only the one requested; later calls just read
     * the map.
     */
    public static Typeface get(Type type){
        if (types == null) {
            types = new HashMap<>();
            for (Type t : Type.values()) {
                types.put(t, Typeface.createFromAsset(
                        App.getInstance().getAssets(), t.path));
            }
        }

        return types.get(type);
    }
}
