import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Provides localization. It reads the /translate resource, a sequence of UTF
 * strings in the form 'key: value', the key separated by a colon (:) char.
 */
public class Translator {
	/** Singleton instance. */
	public static Translator instance = null;

	/** Translation cache. */
	private Hashtable table = new Hashtable();

	public Translator() {
		DataInputStream in = null;

		try {
			InputStream stream = this.getClass()
					.getResourceAsStream("/translate");

			if (stream == null) {
				return;
			}

			in = new DataInputStream(stream);

			String line = "";
			String key, value;
			int index;
			
			try {
				// Reading ends when readUTF throws at end of stream; entries already read are
				// kept.
				while ((line = in.readUTF()) != null) {
					if (line != null) {
						index = line.indexOf(':');

						if (index > -1) {
							key = line.substring(0, index);
							// Skips the colon and the one character after it, the space in 'key:
							// value'.
							value = line.substring(index + 2, line.length());

							table.put(key, value);
						}
					}
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Loads on first use; gives null for unknown keys or a missing /translate.
	 */
	public static String translate(String key) {
		if (instance == null) {
			instance = new Translator();
		}

		return (String) instance.table.get(key);
	}
}
