/*
 * Runs the MIDlet lifecycle around one static MainCanvas and supplies it with localized strings,
 * stored settings and packed game resources. Strings load lazily from a per-locale table file on
 * the first getString call and are found by binary search on their ids. Settings, a 16-bit score
 * and one more byte block sit in three record slots that are saved together as one record and
 * restored in loadRecords. That method needs the canvas to exist, because applying settings writes
 * into it. Resource objects are located through an object-to-file table, and loadObject,
 * releaseObject and loadImageFrames turn object-table entries into reference-counted fonts, labels
 * and decoded image frames held in static slot arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet { 
    /**
     * One byte per setting. Index 0 drives effectsOn, 1 musicOn, 2 vibrationOn and 4 the canvas
     * volume. Index 3 and indices 5 to 7 are only stored. The array is also the record in slot -1,
     * so changes here are saved with the records.
     */
    public byte[] settings;
    public boolean soundAvailable;
    public boolean effectsOn; 
    public boolean vibrationOn;
    public boolean musicOn; 
    /**
     * Strings of the chosen locale, parallel to stringIds. Null means not loaded yet, and
     * getString then reads them from the table file.
     */
    public String[] strings; 
    /**
     * Static so that setSetting, loadRecords and the lifecycle methods all reach the same canvas.
     * Those methods dereference it, so it must be set before they run.
     */
    public static MainCanvas canvas;
    /**
     * Lower-cased locale code. A prefix of it selects both the string file and the locale section
     * inside that file.
     */
    private String locale; 
    private String stringTablePath;
    /**
     * String ids in file order. indexOfKey searches them by bisection, so the table must list ids
     * in ascending order.
     */
    private int[] stringIds;
    private String dataRecordName;
    private String hsRecordName; 
    /**
     * Three slots reached through getRecord and setRecord with an offset of 2: index -2 holds the
     * score bytes, -1 the settings and 0 a further block.
     */
    private byte[][] records;
    /**
     * Side outputs of openObjectStream: the size and flags of the object it last found.
     * loadObjectBytes reads the size right after the call.
     */
    public static int lastObjectSize;
    public static int lastObjectFlags; 
    /**
     * Pairs of bytes (object id, file index) read from /table.raw, used to choose which /res file
     * holds an object.
     */
    private static byte[] objectFileTable;
    /**
     * Index of the /res file last requested, with 0 meaning none yet. It is set before the read,
     * so it can name a file whose load failed.
     */
    private static int loadedFileIndex;
    /**
     * Integer records loaded from object 240. The code addresses an entry by its start index: +0
     * type, +1 value, +2 palette id, +3 flags, +6 copies or label index, +7 and +8 image slot, +9
     * reference count.
     */
    public static int[] objectTable;
    /**
     * 64 slots of decoded frame arrays. loadImageFrames fills the first null slot, and
     * releaseObject empties it again.
     */
    public static Image[][] imageTable;
    /**
     * Per image slot, two ints (x, y) per frame, in the same order as the frames in imageTable.
     */
    public static int[][] frameOffsets;
    /**
     * Alpha value passed to MainCanvas.createPngImage for every paletted frame.
     */
    public static int paletteAlpha;
    public static int[] fontGlyphEntries;
    public static int[] fontHeights;
    /**
     * For the single bitmap font, element 0 is the default width and element i+1 is the advance of
     * character i.
     */
    public static int[][] fontCharWidths;
    public static String[] fontChars;
    public static Font[] fonts;
    public static int fontCount;
    public static String[] labels;
    public static int labelCount;
    public static Display display;
    /**
     * Class used for every getResourceAsStream call, so the static loaders work without an
     * instance.
     */
    public static Class ownerClass;
    public static Thread gameThread;
    /**
     * Bytes of the /res file named by loadedFileIndex. It starts with a one-byte entry count and a
     * 10-byte directory entry per object.
     */
    public static byte[] resourceData;
    /**
     * State of nextRandom, seeded from the clock when the class loads.
     */
    public static long seed;

    /**
     * Reports any feature as available, whatever the argument.
     */
    public boolean hasFeature(int feature) {
        return true;
    }

    /**
     * Returns true for any feature without doing any further work.
     */
    public boolean payForFeature(int feature) {
        return true;
    }

    public GameMidlet() {
        // Stored statically so that the static resource readers can reach the application's
        // resources.
        GameMidlet.ownerClass = getClass();
        this.soundAvailable = true;
    }

    public final MainCanvas createCanvas()
        throws IOException{
        // Hands this MIDlet to the canvas. startApp calls this only once and keeps the result in
        // the static canvas.
        return new MainCanvas(this);
    }

    public final String getString(final int id){
        // Id 0 maps to the empty string without loading the table.
        if (id == 0) {
            return "";
        }
        if (this.strings == null) {
            // The locale is read once per setLocale cycle. A missing property or a failure falls
            // back to the empty string, which every locale name prefixes.
            if (this.locale == null) {
                try{
                    this.locale = System.getProperty("microedition.locale");
                    if (this.locale == null) {
                        this.locale = "";
                    }
                }
                catch (Exception ex){
                    this.locale = "";
                }
                this.locale = this.locale.toLowerCase();
            }
            this.selectLocaleFile();
            // The stream comes from the file chosen by selectLocaleFile. Any failure from here on
            // is swallowed by the catch, leaving whatever was read.
            final DataInputStream dataInputStream = new DataInputStream(ownerClass.getResourceAsStream(this.stringTablePath));
            try{
                // Header: locale count, then (locale name, table offset) pairs
                final int localeCount = dataInputStream.readInt();
                // Counts the header bytes consumed so far, starting after the 4-byte locale count,
                // so the later skip can reach an absolute offset.
                int position = 4;
                int index = 0;
                String localeName;
                int localeOffset;
                // Stops at the first locale name that is a prefix of the current locale, or else
                // after the last entry, whose offset is then used. For example, "en-gb" with
                // entries "de" and "en" stops at "en".
                do {
                    localeName = dataInputStream.readUTF();
                    localeOffset = dataInputStream.readInt();
                    // Each entry is a 2-byte UTF length, the name and a 4-byte offset. Names are
                    // counted at one byte per character. After the 4-byte locale count, a name
                    // "en" adds 8 bytes and brings the count to 12.
                    position += 4 + localeName.length() + 2;
                } while (++index < localeCount && !this.locale.startsWith(localeName));
                // The offset is absolute within the file, so it becomes relative to the current
                // position. With position 12 and offset 40, 28 bytes are skipped.
                final long toSkip = localeOffset - position;
                // skip may move fewer bytes than asked, so it repeats until the whole distance is
                // covered.
                for (long skipped = 0L; skipped != toSkip; skipped += dataInputStream.skip(toSkip - skipped)) {}
                final int count = dataInputStream.readInt();
                // A 4-byte field in the section header that the lookup does not use.
                dataInputStream.readInt();
                this.strings = new String[count];
                this.stringIds = new int[count];
                // Each string is an int id followed by a UTF string. The ids land in stringIds for
                // the binary search.
                for (int i = 0; i < count; ++i) {
                    this.stringIds[i] = dataInputStream.readInt();
                    this.strings[i] = dataInputStream.readUTF();
                }
                dataInputStream.close();
            }
            catch (Exception ex){}
        }
        final int keyIndex;
        // An id that is not in the table gives null rather than the empty string.
        if ((keyIndex = this.indexOfKey(id)) != -1) {
            return this.strings[keyIndex];
        }
        return null;
    }

    /**
     * Binary search over stringIds, returning the matching index or -1 when the key is absent. It
     * relies on ids in ascending order.
     */
    public final int indexOfKey(final int key){
        int found = -1;
        int low = 0;
        int high = this.stringIds.length - 1;
        while (low <= high) {
            // Addition binds tighter than the shift, so this is (low + high) / 2.
            final int mid = low + high >> 1;
            if (key == this.stringIds[mid]) {
                found = mid;
                break;
            }
            if (key > this.stringIds[mid]) {
                low = mid + 1;
            }
            else {
                if (key >= this.stringIds[mid]) {
                    continue;
                }
                high = mid - 1;
            }
        }
        return found;
    }

    /**
     * Returns the name unchanged when the resource exists and null otherwise, so it can be
     * assigned and tested in one expression.
     */
    public static String checkResource(final String resourceName) {
        if (ownerClass.getResourceAsStream(resourceName) != null) {
        	return resourceName;
        }
        return null;
    }

    /**
     * Clearing both tables makes the next getString reload them for the new locale and choose its
     * file again.
     */
    public final void setLocale(final String newLocale) {
        this.locale = newLocale;
        this.strings = null;
        this.stringIds = null;
    }

    /**
     * Fallback order is the full locale file, then its two-letter language prefix, then the
     * default file. stringTablePath stays null if none exist, and opening it then fails inside
     * getString's catch.
     */
    public final void selectLocaleFile() {
        // For locale "pt-br", this tries /sr_pt-br.ini, then /sr_pt.ini, then /sr.ini. The prefix
        // step only runs for locales longer than two characters.
        if ((this.stringTablePath = checkResource("/sr_" + this.locale + ".ini")) != null) {
            return;
        }
        if (this.locale.length() > 2 && (this.stringTablePath = checkResource("/sr_" + this.locale.substring(0, 2) + ".ini")) != null) {
            return;
        }
        if ((this.stringTablePath = checkResource("/sr.ini")) != null) {
            return;
        }
    }

    /**
     * Applies from the last index down to 0, so effects are set after music. With both bytes
     * nonzero, setting index 0 switches music off again, and effects win.
     */
    public final void applySettings(final byte[] settingValues) {
        for (int i = settingValues.length - 1; i >= 0; --i) {
            this.setSetting(i, settingValues[i]);
        }
    }

    /**
     * Stores the value first, then updates the matching flag or canvas field. Because the canvas
     * is touched, it must already exist.
     */
    public final void setSetting(final int index, final int value){
        this.settings[index] = (byte)value;
        final boolean on = value != 0;
        switch (index) {
            case 0: {
                this.effectsOn = on;
                // effectsOn and musicOn are mutually exclusive: turning one on switches the other off
                // through a recursive call.
                if (on && this.musicOn) {
                    this.setSetting(1, 0);
                }
                if (!on) {
                    canvas.stopSound();
                    break;
                }
                break;
            }
            case 1: {
                this.musicOn = on;
                if (on && this.effectsOn) {
                    this.setSetting(0, 0);
                }
                if (!on) {
                    canvas.stopSound();
                    break;
                }
                break;
            }
            case 2: {
                this.vibrationOn = on;
                break;
            }
            // Index 3 is kept in the settings array only.
            case 3: {
                break;
            }
            // Copies the raw value to the canvas, where the default from defaultSetting is 100.
            case 4: {
                canvas.soundVolume = value;
                break;
            }
        }
    }

    /**
     * Returns the stored byte as a signed value, so bytes above 127 come back negative.
     */
    public final int getSetting(final int index) {
        return this.settings[index];
    }

    /**
     * Defaults: 0 for effects and music, 1 for indices 2 and 3, 100 for volume at index 4, and 0
     * for indices 5 and above.
     */
    public static byte defaultSetting(final int index) {
        if (index == 4) {
            return 100;
        }
        if (index == 0 || index == 1) {
            return 0;
        }
        if (index < 5) {
            return 1;
        }
        return 0;
    }

    /**
     * Gives 1 for a zero setting and 0 for any other value, as an int rather than a boolean.
     */
    public final int isSettingOff(final int index) {
        if (this.getSetting(index) == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Object id 255 with "png" gives "/_FF.png". The hex digits are upper case and have no
     * padding.
     */
    public static final String buildResourcePath(final int objectId, final String extension) {
        return "/_" + Integer.toHexString(objectId).toUpperCase() + "." + extension;
    }

    /**
     * Restores all record slots, the score and the settings, then pushes the settings into the
     * flags and the canvas. Missing or unreadable data leaves slots null and falls back to
     * defaults.
     */
    public final void loadRecords() {
        this.records = new byte[3][];
        this.hsRecordName = "RSHS7";
        this.dataRecordName = "RSAD8";
        try {
            // A null stream means the store is missing or empty, which leaves all three slots
            // null.
            final DataInputStream recordStream = this.openRecordStream(this.dataRecordName);
            if (recordStream != null) {
                // Format written by saveRecords: a slot count, then per slot a length and that
                // many bytes. Length 0 stands for a null slot and is left null here.
                final int count = recordStream.readInt();
                for (int i = 0; i < count; ++i) {
                    final int length = recordStream.readInt();
                    if (length > 0) {
                        final byte[] array = new byte[length];
                        recordStream.readFully(array, 0, length);
                        this.records[i] = array;
                    }
                }
            }
        }
        catch (Exception ex) {}
        byte[] record;
        // The score is 16 bits, low byte first: bytes 0x34 and 0x12 give 0x1234, which is 4660.
        if ((record = this.getRecord(-2)) != null) {
            canvas.score = ((record[0] & 0xFF) | (record[1] & 0xFF) << 8);
        }
        // A missing settings slot gets the defaults for all 8 indices.
        if ((this.settings = this.getRecord(-1)) == null) {
            this.settings = new byte[8];
            for (int j = 0; j < this.settings.length; ++j) {
                this.settings[j] = defaultSetting(j);
            }
        }
        // The slot now holds the same array as settings, so later setSetting calls change the data
        // that saveRecords writes. No save happens here.
        this.setRecord(-1, this.settings, false);
        this.applySettings(this.settings);
        // This must run after applySettings: when soundAvailable, it forces effectsOn on if
        // neither sound setting is 1, and otherwise it clears both.
        this.normalizeSoundSettings();
    }

    /**
     * Without sound, both sound settings are forced off. With sound, effects are turned on when
     * neither setting equals exactly 1.
     */
    public final void normalizeSoundSettings() {
        if (!this.soundAvailable) {
            this.setSetting(0, 0);
            this.setSetting(1, 0);
            return;
        }
        if (this.getSetting(0) != 1 && this.getSetting(1) != 1) {
            this.setSetting(0, 1);
        }
    }

    /**
     * Index -2 to 0 maps to slot 0 to 2. With save set, every slot is written to the store at
     * once.
     */
    public final void setRecord(final int index, final byte[] data, final boolean save) {
        this.records[index + 2] = data;
        if (save) {
            this.saveRecords();
        }
    }

    public final byte[] getRecord(final int index) {
        return this.records[index + 2];
    }

    /**
     * Names are cut to 32 characters, the MIDP limit for record store names. Only the first record
     * the enumeration yields is returned, and a missing store or any failure gives null.
     */
    public static byte[] readRecord(String name) {
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // An existing but empty store also ends in null.
            if (enumeration.hasNextElement()) {
                final byte[] nextRecord = enumeration.nextRecord();
                store.closeRecordStore();
                return nextRecord;
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        return null;
    }

    /**
     * Wraps the stored record in a stream, or returns null when readRecord found nothing.
     */
    public final DataInputStream openRecordStream(final String rsName) {
        final byte[] record;
        if ((record = readRecord(rsName)) != null) {
            return new DataInputStream(new ByteArrayInputStream(record));
        }
        return null;
    }

    /**
     * Keeps one record per store. The store is created if missing, and errors are swallowed after
     * trying to close it.
     */
    public final void writeRecord(String name, final byte[] data){
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int oldRecordId = -1;
            if (store.getNumRecords() > 0) {
                final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                oldRecordId = enumeration.nextRecordId();
                enumeration.destroy();
            }
            // Add the new record before deleting the old one
            store.addRecord(data, 0, data.length);
            // The old record is deleted only after addRecord succeeded, so a failed add leaves the
            // previous record in place.
            if (oldRecordId != -1) {
                store.deleteRecord(oldRecordId);
            }
            store.closeRecordStore();
        }
        catch (Exception ex){
            if (store == null) {
                return;
            }
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreException ex2) {}
        }
    }

    /**
     * Writes the slot count, then a length and the bytes for each slot, with 0 for a null slot.
     * The result replaces the single record of the data store, and failures are ignored.
     */
    public final void saveRecords(){
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.records.length);
            for (int i = 0; i < this.records.length; ++i) {
                final byte[] record;
                if ((record = this.records[i]) == null) {
                    dataOutputStream.writeInt(0);
                }
                else {
                    dataOutputStream.writeInt(record.length);
                    dataOutputStream.write(record);
                }
            }
            this.writeRecord(this.dataRecordName, byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
    }

    /**
     * Tries the packed object first and then a /_<HEX>.png resource. IOException is thrown only
     * when both fail.
     */
    public static Image loadImage(final int id) throws IOException {
        byte[] objectBytes;
        // loadObjectBytes itself falls back to a /_<HEX>.raw resource before this returns null.
        if ((objectBytes = loadObjectBytes(id)) != null) {
            return Image.createImage(objectBytes, 0, objectBytes.length);
        }
        try {
            final Image image;
            if ((image = Image.createImage(buildResourcePath(id, "png"))) != null) {
                return image;
            }
        }
        catch (Exception ex) {}
        throw new IOException();
    }

    /**
     * Returns the whole resource as bytes, or null on any failure. A missing resource also ends
     * here, because reading from its null stream throws.
     */
    public static byte[] readResource(final String resourceName) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(ownerClass.getResourceAsStream(resourceName));
            // .raw files begin with a 4-byte length, and only that many following bytes are
            // returned.
            if (resourceName.endsWith(".raw")) {
                final int length = dataInputStream.readInt();
                final byte[] buf = new byte[length];
                dataInputStream.readFully(buf);
                dataInputStream.close();
                return buf;
            }
            // Other files are copied byte by byte until end of stream.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = dataInputStream.read()) != -1) {
                out.write(read);
            }
            dataInputStream.close();
            return out.toByteArray();
        }
        catch (Throwable t) {
            return null;
        }
    }

    public static int getLastObjectFlags() {
        return lastObjectFlags;
    }

    /**
     * Loads the object-to-file table once, then replaces resourceData with the requested /res
     * file.
     */
    public static void loadResourceFile(final int index){
        if (objectFileTable == null) {
            objectFileTable = readResource("/table.raw");
        }
        final String path;
        // Index 1 maps to /res.raw, and index 3, for example, to /res3.raw.
        if (index == 1) {
            path = "/res.raw";
        }
        else {
            path = "/res" + index + ".raw";
        }
        // Dropping the old buffer and collecting first avoids holding two resource files in memory
        // at once.
        resourceData = null;
        System.gc();
        // Recorded before the read, so a failed read still counts as loaded, with resourceData
        // null.
        loadedFileIndex = index;
        resourceData = readResource(path);
    }

    /**
     * Frees the loaded file. The next object lookup reloads a file when it finds resourceData
     * null.
     */
    public static void releaseResource(){
        resourceData = null;
        System.gc();
    }

    // Looks up which resource file holds the object and loads it if needed
    private static void selectObjectResource(final int id){
        // Objects missing from the table default to file 1. Ids match as unsigned bytes, so only 0
        // to 255 can be found.
        int fileIndex = 1;
        for (int i = 0; i < objectFileTable.length; i += 2) {
            if ((objectFileTable[i] & 0xFF) == id) {
                fileIndex = objectFileTable[i + 1];
                break;
            }
        }
        // Loads only when the file differs from the one last requested. Reuses nothing across
        // files.
        if (fileIndex != loadedFileIndex) {
            loadResourceFile(fileIndex);
        }
    }

    /**
     * Returns a stream over resourceData placed at the object's first byte, or null when the id is
     * absent or reading fails. The found size and flags go to lastObjectSize and lastObjectFlags.
     */
    public static DataInputStream openObjectStream(final int id) {
        try {
            selectObjectResource(id);
            // The file may have been released. It is reloaded, using file 1 when nothing was
            // requested yet.
            if (resourceData == null) {
                int fileIndex = 1;
                if (GameMidlet.loadedFileIndex != 0) {
                    fileIndex = GameMidlet.loadedFileIndex;
                }
                loadResourceFile(fileIndex);
            }
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(resourceData));
            // Directory layout: one byte with the entry count, then 10-byte entries, then object
            // data addressed by offsets that count from the end of the directory.
            final int count = dataInputStream.read() & 0xFF;
            int offset = 0;
            int size = 0;
            int flags = 0;
            int index = 0;
            int entryId;
            // Each directory entry: id, flags, offset, size (10 bytes)
            do {
                ++index;
                entryId = (dataInputStream.readByte() & 0xFF);
                if (id == entryId) {
                    flags = (dataInputStream.readByte() & 0xFF);
                    offset = dataInputStream.readInt();
                    size = dataInputStream.readInt();
                    break;
                }
                // A non-matching entry has only its id byte read, so the other 9 bytes are
                // skipped.
                final long entryRest = 9;
                for (long skipped = 0L; skipped != entryRest; skipped += dataInputStream.skip(entryRest - skipped)) {}
            } while (index < count);
            // Also covers a directory where the last entry read was not the match.
            if (id != entryId) {
                return null;
            }
            // Skips the entries left after the match, then the offset. With 3 entries, a match at
            // the second and offset 100, this skips 10 + 100 bytes.
            final long toSkip = (count - index) * 10 + offset;
            for (long skipped = 0L; skipped != toSkip; skipped += dataInputStream.skip(toSkip - skipped)) {}
            // Callers read exactly lastObjectSize bytes from the returned stream.
            lastObjectSize = size;
            lastObjectFlags = flags;
            return dataInputStream;
        }
        catch (Exception ex) {}
        return null;
    }

    /**
     * Decodes the object as big-endian 16-bit values. Bytes 0x01 and 0x02 give 258, and an odd
     * last byte is ignored.
     */
    public static short[] loadShortArray(final int id){
        final byte[] objectBytes;
        if ((objectBytes = loadObjectBytes(id)) == null) {
            return null;
        }
        // Fills from the last element down, moving pos back two bytes each step.
        final short[] array = new short[objectBytes.length >> 1];
        int pos = (array.length - 1) << 1;
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = (short)((objectBytes[pos] & 0xFF) << 8 | (objectBytes[pos + 1] & 0xFF));
            pos -= 2;
        }
        return array;
    }

    /**
     * Decodes the object as big-endian 32-bit values. Up to three trailing bytes beyond a multiple
     * of 4 are ignored.
     */
    public static int[] loadIntArray(final int id){
        final byte[] objectBytes;
        if ((objectBytes = loadObjectBytes(id)) == null) {
            return null;
        }
        // A missing object gives null, and fewer than 4 bytes give an empty array.
        final int[] array = new int[objectBytes.length >> 2];
        int pos = (array.length - 1) << 2;
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = ((objectBytes[pos] & 0xFF) << 24 | (objectBytes[pos + 1] & 0xFF) << 16 | (objectBytes[pos + 2] & 0xFF) << 8 | (objectBytes[pos + 3] & 0xFF));
            pos -= 4;
        }
        return array;
    }

    /**
     * Copies one object's bytes out of the current /res file, or else reads /_<HEX>.raw.
     * lastObjectFlags is set when the object comes from a /res file.
     */
    public static byte[] loadObjectBytes(final int id){
        try {
            byte[] array = null;
            if (resourceData != null) {
                // This may swap resourceData for another file, so the directory is read only
                // afterwards.
                selectObjectResource(id);
                // Parses the same 10-byte directory as openObjectStream, straight from the array.
                final int count = resourceData[0] & 0xFF;
                int offset;
                int size;
                int index = 0;
                int pos = 1;
                int flags;
                int entryId;
                do {
                    entryId = resourceData[pos] & 0xFF;
                    flags = (resourceData[pos + 1] & 0xFF);
                    offset = ((resourceData[pos + 2] & 0xFF) << 24 | (resourceData[pos + 3] & 0xFF) << 16 | (resourceData[pos + 4] & 0xFF) << 8 | (resourceData[pos + 5] & 0xFF));
                    size = ((resourceData[pos + 6] & 0xFF) << 24 | (resourceData[pos + 7] & 0xFF) << 16 | (resourceData[pos + 8] & 0xFF) << 8 | (resourceData[pos + 9] & 0xFF));
                    ++index;
                    pos += 10;
                } while (index < count && id != entryId);
                if (id == entryId) {
                    lastObjectFlags = flags;
                    array = new byte[size];
                    // Equivalent to 1 + count * 10 + offset: with 4 entries and offset 100,
                    // copying starts at byte 141.
                    System.arraycopy(resourceData, pos + ((count - index) * 10 + offset), array, 0, size);
                    return array;
                }
            }
            else {
                // With no file loaded, openObjectStream loads the right one and positions a stream
                // at the object.
                final DataInputStream objectStream;
                if ((objectStream = openObjectStream(id)) != null) {
                    array = new byte[lastObjectSize];
                    objectStream.readFully(array);
                    objectStream.close();
                    return array;
                }
            }
            // Objects that are not in the directory fall back to a separate resource named after
            // the id.
            return readResource(buildResourcePath(id, "raw"));
        }
        catch (IOException ex) {
            return null;
        }
    }

    // Linear congruential generator returning a value in [0, range)
    public static int nextRandom(final int range) {
    	// The seed wraps on 64-bit overflow.
    	seed = seed * 1091289595L + 2542161L;
        // Bits 16 to 31 of the seed give 0 to 65535, which is scaled by range / 65536. Bits equal
        // to 32768 with range 10 give 5, and range 0 always gives 0.
        return (int)((seed >> 16 & 0xFFFFL) * range / 65536L);
    }

    /**
     * A canvas that already exists means a resume, so only its thread and notification restart.
     */
    public void startApp() {
        if (canvas != null) {
            canvas.startThread();
            canvas.showNotify();
            return;
        }
        try {
            // A canvas that fails to build leaves the canvas null and the display unset.
            canvas = this.createCanvas();
        }
        catch (Exception ex) {
            return;
        }
        // The canvas starts in state 0 before its thread runs.
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        canvas.setState(0);
        canvas.startThread();
    }

    /**
     * Hides the canvas and stops its thread before reporting the pause.
     */
    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
            canvas.stopThread();
        }
        this.notifyPaused();
    }

    /**
     * Saves the score, all records and the canvas's own game state before exiting, ignoring any
     * failure.
     */
    public void destroyApp(final boolean unconditional) {
        canvas.hideNotify();
        MainCanvas.stopThread();
        try {
            // The score is stored low byte first in slot -2, the same layout loadRecords reads
            // back.
            this.setRecord(-2, new byte[] { (byte)(canvas.score & 0xFF), (byte)(canvas.score >> 8 & 0xFF) }, false);
            this.saveRecords();
            canvas.saveGame();
        }
        catch (Exception ex) {}
        canvas = null;
        this.notifyDestroyed();
    }

    static {
        // Seeds the generator from the clock and sets the default alpha for paletted images.
        System.gc();
        GameMidlet.seed = System.currentTimeMillis();
        paletteAlpha = 255;    
    }

    /**
     * Must run before loadObject, releaseObject, loadImageFrames or loadBitmapFont, which all
     * index these arrays.
     */
    public static void initTables() {
        frameOffsets = new int[64][];
        imageTable = new Image[64][];
        // Object 240 holds the object table as big-endian ints.
        objectTable = loadIntArray(240);
        fontGlyphEntries = new int[1];
        fontCharWidths = new int[1][];
        fontHeights = new int[1];
        fontChars = new String[1];
        fonts = new Font[8];
        labels = new String[8];
        GameMidlet.fontCount = 0;
        labelCount = 0;
    }

    /**
     * Decodes an image object into frames and stores them in the first free image slot. It returns
     * that slot, or -1 for a negative id or any read failure.
     */
    public static int loadImageFrames(final int imageId, final int paletteId, int copies, final int flags) {
        byte[] palette = null;
        byte[] packed = null;
        int frameIndex = 0;
        DataInputStream dataInputStream;
        int[] offsets;
        Image[] images;
        // Extra copies are honored only when flag 0x10000 is set.
        if ((flags & 0x10000) == 0x0) {
            copies = 1;
        }
        if (imageId < 0) {
            return -1;
        }
        // The palette object starts with the entry count minus one, then three bytes per entry: a
        // first byte of 15 gives 48 bytes.
        if (paletteId >= 0) {
            dataInputStream = new DataInputStream(openObjectStream(paletteId));
            try {
                palette = new byte[(dataInputStream.read() + 1) * 3];
                dataInputStream.read(palette, 0, palette.length);
            }
            catch (Exception ex) {}
            try {
                dataInputStream.close();
            }
            catch (Exception ex) {}
        }
        // Header: 2-byte flags, 2-byte width, 2-byte height, a format byte, one unused byte, a
        // frame-count byte and four unused bytes.
        dataInputStream = new DataInputStream(openObjectStream(imageId));
        try {
            final int imageFlags = dataInputStream.read() << 8 | dataInputStream.read();
            final int width = dataInputStream.read() << 8 | dataInputStream.read();
            final int height = dataInputStream.read() << 8 | dataInputStream.read();
            final int format = dataInputStream.read();
            dataInputStream.read();
            final int frameCount = dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            // Holds frameCount times copies images and two offset ints per image.
            offsets = new int[(images = new Image[frameCount * copies]).length << 1];
            // A single full-size pixel buffer is reused for every frame of this image.
            final byte[] pixels = new byte[width * height];
            for (int i = 0; i < frameCount; ++i) {
                // The high nibble of the format byte picks the encoding. Frames in any other
                // format produce nothing.
                switch (format & 0xF0) {
                    // Format 0x20: each frame is an int length followed by encoded image bytes
                    // that Image.createImage decodes, placed at offset (0, 0).
                    case 32: {
                        final int length = dataInputStream.readInt();
                        offsets[frameIndex << 1] = 0;
                        offsets[(frameIndex << 1) + 1] = 0;
                        if (packed == null || packed.length < length) {
                            packed = new byte[length];
                        }
                        dataInputStream.read(packed, 0, length);
                        images[frameIndex] = Image.createImage(packed, 0, length);
                        ++frameIndex;
                        break;
                    }
                    // Format 0x10: run-length-coded palette indices with a per-frame header.
                    case 16: {
                        final int offsetX = dataInputStream.read();
                        final int offsetY = dataInputStream.read();
                        // The two bytes after the offsets trim the full size from the right and
                        // the bottom.
                        final int frameWidth = width - dataInputStream.read();
                        final int frameHeight = height - dataInputStream.read();
                        // Only the frame whose index equals this value gets an image. Others keep
                        // a null image but still record offsets.
                        final int keyFrame = dataInputStream.read();
                        dataInputStream.read();
                        // Big-endian length of the packed frame. The packed buffer grows only when
                        // a frame needs more room.
                        final int packedLength = dataInputStream.read() << 8 | dataInputStream.read();
                        if (packed == null || packed.length < packedLength) {
                            packed = new byte[packedLength];
                        }
                        dataInputStream.read(packed, 0, packedLength);
                        // Run-length decoding: op codes, run lengths and run data follow each other
                        int out = 0;
                        int opPos = 2;
                        // The first two bytes give the op count N. Ops start at byte 2, run
                        // lengths at 2 + N and run data at 2 + 2N: with N = 3, ops sit at 2 to 4,
                        // lengths at 5 to 7 and data from 8.
                        int lengthPos = 2 + ((0xFF & packed[0]) << 8 | (0xFF & packed[1]));
                        int dataPos = lengthPos + ((0xFF & packed[0]) << 8 | (0xFF & packed[1]));
                        while (true) {
                            final int op = packed[opPos++] & 0xFF;
                            final int runLength = packed[lengthPos++] & 0xFF;
                            // A zero run length ends the frame.
                            if (runLength <= 0) {
                                break;
                            }
                            switch (op) {
                                // Op 0 copies runLength literal bytes from the data area.
                                case 0: {
                                    for (int j = 0; j < runLength; ++j) {
                                        pixels[out++] = (byte)(packed[dataPos++] & 0xFF);
                                    }
                                    break;
                                }
                                // Op 1 repeats one data byte runLength times.
                                case 1: {
                                    final int fill = packed[dataPos++] & 0xFF;
                                    for (int j = 0; j < runLength; ++j) {
                                        pixels[out++] = (byte)fill;
                                    }
                                    break;
                                }
                            }
                        }
                        if (copies > 1) {
                            break;
                        }
                        if ((imageFlags & 0x1000) != 0x0) {
                            return -1;
                        }
                        offsets[frameIndex << 1] = offsetX;
                        offsets[(frameIndex << 1) + 1] = offsetY;
                        // Pixel count frameWidth times frameHeight is taken from the start of the
                        // shared buffer.
                        if (keyFrame == i) {
                            images[frameIndex] = MainCanvas.createPngImage(frameWidth, frameHeight, 8, pixels, frameWidth * frameHeight, palette, GameMidlet.paletteAlpha, imageFlags);
                        }
                        ++frameIndex;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            return -1;
        }
        try {
            dataInputStream.close();
        }
        catch (Exception ex) {}
        // The image is stored in the first null slot of the 64.
        int index = -1;
        for (int slot = 0; slot < imageTable.length; ++slot) {
            if (imageTable[slot] == null) {
                index = slot;
                break;
            }
        }
        imageTable[index] = images;
        frameOffsets[index] = offsets;
        return index;
    }

    /**
     * Takes the object-table start index of an entry. Each call adds one to the entry's reference
     * count, even when the entry is already loaded.
     */
    public static void loadObject(final int entry) {
        if (entry < 0) {
            return;
        }
        // The type codes below select font and image entries. The value field holds the object id
        // or font bits.
        final int type = objectTable[entry];
        final int value = objectTable[entry + 1];
        final int entryFlags = objectTable[entry + 3];
        ++objectTable[entry + 9];
        // Bit 0 marks an entry as loaded, so a repeat call only adds to the count.
        if ((entryFlags & 0x1) != 0x0) {
            return;
        }
        switch (type) {
            case 655873: {
                // Flag 0x100 loads image frames plus a label string from the object just before
                // the image. The loaded bit is not set on this path.
                if ((entryFlags & 0x100) != 0x0) {
                    objectTable[entry + 8] = loadImageFrames(value, objectTable[entry + 2], 1, entryFlags);
                    // The label index goes into +6, and the image slot into +8.
                    final DataInputStream labelStream = openObjectStream(value - 1);
                    try {
                        labels[labelCount] = labelStream.readUTF();
                        objectTable[entry + 6] = GameMidlet.labelCount++;
                        labelStream.close();
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                // The masks take the MIDP face (0x60), style (0x7) and size (0x18) bits from the
                // value.
                fonts[fontCount] = Font.getFont(value & 0x60, value & 0x7, value & 0x18);
                // The value field is replaced by the font index, and the loaded bit keeps these
                // bits from being read again.
                objectTable[entry + 1] = GameMidlet.fontCount++;
                objectTable[entry + 3] |= 0x1;
                break;
            }
            // Image entry: +6 gives the copy count, and the slot is stored in both +7 and +8.
            case 655872: {
                final int slot = loadImageFrames(value, objectTable[entry + 2], objectTable[entry + 6], entryFlags);
                objectTable[entry + 3] |= 0x1;
                objectTable[entry + 7] = slot;
                objectTable[entry + 8] = slot;
                break;
            }
        }
        // Collects after each load to free the temporary buffers of the decode.
        System.gc();
    }

    /**
     * Drops one reference, or all of them when forced. Image frames are freed only when the count
     * reaches 0, the entry is loaded and flag 0x4 is clear.
     */
    public static void releaseObject(final int entry, final boolean force) {
        // Index 0 and negative indices are ignored.
        if (entry <= 0) {
            return;
        }
        final int type = objectTable[entry];
        final int entryFlags = objectTable[entry + 3];
        // Entries with no references are left untouched.
        if (objectTable[entry + 9] >= 1) {
            int refCount = --objectTable[entry + 9];
            // Forcing ignores the references that remain and frees at once.
            if (force) {
                objectTable[entry + 9] = 0;
                refCount = 0;
            }
            // For example, an entry loaded twice survives the first release with count 1, and the
            // second release frees it.
            if (refCount > 0 || (entryFlags & 0x1) == 0x0 || (entryFlags & 0x4) != 0x0) {
                return;
            }
            // Only image entries have anything to free. Other types just lose the reference.
            switch (type) {
                case 655872: {
                    final int slot;
                    if ((slot = objectTable[entry + 7]) >= 0) {
                        final Image[] images = imageTable[slot];
                        for (int i = 0; i < images.length; ++i) {
                            images[i] = null;
                        }
                        imageTable[slot] = null;
                        frameOffsets[slot] = null;
                    }
                    // Clear the slot fields and the loaded flag so the next loadObject loads the
                    // object again.
                    objectTable[entry + 7] = 0;
                    objectTable[entry + 8] = 0;
                    objectTable[entry + 3] &= 0xFFFFFFFE;
                    break;
                }
            }
        }
    }

    /**
     * Loads the single bitmap font: it loads the glyph-image entry, then reads the character set
     * and metrics. It returns 0 on success and -1 on failure.
     */
    public static final int loadBitmapFont(final int id){
        final DataInputStream dataInputStream = openObjectStream(id);
        int slot = 0;
        // Only one font slot exists. A font already loaded makes this return -1.
        while (slot < 1 && GameMidlet.fontChars[0] != null) {
            ++slot;
        }
        if (slot >= 1) {
            return -1;
        }
        try {
            // The font object begins with the index of its object-table entry for the glyph
            // images. It is loaded the same way as in loadObject.
            final int entry = dataInputStream.readInt();
            // A negative entry index skips loading, though later lines still index with it.
            if (entry >= 0) {
                final int type = objectTable[entry];
                final int value = objectTable[entry + 1];
                final int entryFlags = objectTable[entry + 3];
                ++objectTable[entry + 9];
                if ((entryFlags & 0x1) == 0x0) {
                    switch (type) {
                        case 655873: {
                            if ((entryFlags & 0x100) != 0x0) {
                                objectTable[entry + 8] = loadImageFrames(value, objectTable[entry + 2], 1, entryFlags);
                                final DataInputStream labelStream = openObjectStream(value - 1);
                                try {
                                    labels[labelCount] = labelStream.readUTF();
                                    objectTable[entry + 6] = GameMidlet.labelCount++;
                                    labelStream.close();
                                    break;
                                }
                                catch (Exception ex) {
                                    break;
                                }
                            }
                            fonts[fontCount] = Font.getFont(value & 0x60, value & 0x7, value & 0x18);
                            objectTable[entry + 1] = GameMidlet.fontCount++;
                            objectTable[entry + 3] |= 0x1;
                            break;
                        }
                        case 655872: {
                            final int frameSlot = loadImageFrames(value, objectTable[entry + 2], objectTable[entry + 6], entryFlags);
                            objectTable[entry + 3] |= 0x1;
                            objectTable[entry + 7] = frameSlot;
                            objectTable[entry + 8] = frameSlot;
                            break;
                        }
                    }
                    System.gc();
                }
            }
            // Remembers which object-table entry holds the glyphs.
            fontGlyphEntries[0] = entry;
            // Character i of this string is drawn with frame i of the glyph images.
            final String text = dataInputStream.readUTF();
            fontChars[0] = text;
            final Image[] glyphs = imageTable[objectTable[entry + 7]];
            (fontCharWidths[0] = new int[text.length() + 1])[0] = (dataInputStream.readByte() & 0xFF);
            // Font height is an unsigned byte, after the default width that was stored in element
            // 0.
            fontHeights[0] = (dataInputStream.readByte() & 0xFF);
            // Spacing is a signed byte, added to every character advance.
            final byte spacing = dataInputStream.readByte();
            // A value of -1 or below means each glyph's own image width is used. Values of 0 and
            // above set one width for all characters.
            final byte fixedWidth = dataInputStream.readByte();
            for (int i = 0; i < text.length(); ++i) {
                int width;
                if (fixedWidth > -1) {
                    width = fixedWidth;
                }
                else {
                    width = glyphs[i].getWidth();
                }
                // Glyph width 6 with spacing 1 gives an advance of 7.
                fontCharWidths[0][i + 1] = (width + spacing);
                // A space never gets narrower than the default width: width 2 plus spacing 1 gives
                // 3, which becomes 5 when the default is 5.
                if (text.charAt(i) == ' ') {
                    fontCharWidths[0][i + 1] = Math.max(fontCharWidths[0][i + 1], fontCharWidths[0][0]);
                }
            }
            // Success leaves the font slot filled, so later calls return -1.
            return 0;
        }
        catch (Exception ex) {
            return -1;
        }
    }
}
