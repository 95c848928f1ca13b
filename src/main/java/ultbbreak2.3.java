import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ultbbreak2 extends MIDlet implements Runnable {
    private static Displayable displayable;
    private static char[] text_buffer;
    private static boolean is_shown;
    private static boolean is_running;
    private static int timer2;
    private static int timer5;
    private static int width3;
    private static int height2;
    private static int animation_cnt;
    private static int next_animation_cnt;
    private static int animation_offset;
    private static int last_pop_id;
    private static int last_pop_items;
    private static int option_menu_gfx_type;
    private static int game_que;
    private static int animation_buff_process;
    private static Object resource;
    private static int animation_buff_begin;
    private static int animation_buff_end;
    private static char[] main_form;
    private static String[] string_table;
    private static int offset_y;
    private static int[] n_size2;
    private static byte[][] t_players_name;
    private static byte[] player1_id;
    static int[] weapon_speed;
    static short[] weapon_timer;
    static short[] weapon_name_idx;
    static byte[] player2_id;
    private static byte[] player3_id;
    static SpriteImage[] popup_images;
    static short[][][] t_increment;
    static short[][][] t_size;
    static short[][][] t_size1;
    static short[][][] t_size2;
    static int[][][] t_size3;
    private static int[][][] t_speed;
    private static int fallbackRes;
    private static int[] RESOURCE_IDS;
    private static Object[] RESOURCES;
    private static int num_indice;
    private static int[] progress_cnt;
    private static int[] progress_idx;
    private static int[] pending_idx;
    private static int[] pending_ids;
    private static int indices_const;
    private static boolean disabled;
    private static int[] single_idx_array;
    private static int num_fetches;
    private static int[] COLORS;
    private static boolean be_moved;
    private static boolean tmp_datatypes_id;
    private static int timer3;
    private static int timer4;
    public static int title_image_id;
    public static int stage_index;
    private static int minus_icon_x;
    private static int n_increment;
    private static Object popup_cur;
    private static Object[] popup_cur2;
    private static SpriteImage font_image;
    private static SpriteImage game_image;
    private static SpriteImage small_font;
    private static SpriteImage title_image;
    private static SpriteImage popup_y;
    private static SpriteImage popup_image;
    private static SpriteImage pause_image;
    private static SpriteImage popup_x;
    private static char[][] str_title_menu;
    private static int[] help_menu_items;
    private static int nitem_cur2;
    private static char[] str_commands;
    private static int time3;
    private static int next_midi;
    private static int min_a;
    private static int max_midi;
    private static int[] char_codes;
    private static int[] char_refs;
    private static short[] an_timer;
    private static short[] i_timer;
    private static byte[] count_popup;
    private static byte[] p_image;
    private static byte[] popup_id2;
    private static byte[] key_number;
    private static byte[] last_key_number;
    private static byte[] cheat_key_number;
    private static byte[] last_cheat_key_number;
    public static boolean is_active;
    private static int tick_count;
    private static int width2;
    private static char[] CHARS;
    private static int VERSION;
    private static int NUM_VERSIONS;
    private static int title_variant;

    private static void free_resource(int id) {
        // composite resources (type 0x05) list other resources that are freed with them
        if ((id & 520093696) == 83886080) {
            loadIntArray(id);
        }
        int idx;
        if ((idx = binarySearch(RESOURCE_IDS, id, 32767, num_indice)) >= 0) {
            Object cached = RESOURCES[idx];
            RESOURCES[idx] = null;
            RESOURCE_IDS[idx] = Integer.MAX_VALUE;
            sortCacheEntries(RESOURCE_IDS, RESOURCES, 32767, idx, num_indice);
            num_indice--;
            growCache();
            switch (id & 520093696) {
                case 83886080: {
                    int[] members = (int[]) cached;
                    for (int i = 0; i < members.length; i++) {
                        free_resource(members[i]);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static Object getCachedObject(int id) {
        int idx = binarySearch(RESOURCE_IDS, id, 32767, num_indice);
        if (idx >= 0) {
            return RESOURCES[idx];
        }
        return null;
    }

    private static void putCachedObject(int id, Object obj) {
        int idx = binarySearch(RESOURCE_IDS, id, 32767, num_indice);
        if (idx < 0) {
            RESOURCES[num_indice] = obj;
            RESOURCE_IDS[num_indice] = (short) (id & 32767);
            sortCacheEntries(RESOURCE_IDS, RESOURCES, 32767, num_indice, num_indice + 1);
            num_indice++;
            growCache();
            return;
        }
        RESOURCES[idx] = obj;
    }

    // doubles the cache when full, halves it when less than half is used
    private static void growCache() {
        int len;
        int newLen = len = RESOURCES.length;
        int half = len >> 1;
        if (num_indice >= len) {
            newLen <<= 1;
        } else if (num_indice < half) {
            newLen = half;
        }
        if (newLen != len && newLen >= 8) {
            int[] newIds = new int[newLen];
            System.arraycopy(RESOURCE_IDS, 0, newIds, 0, num_indice);
            RESOURCE_IDS = newIds;
            Object[] newObjs = new Object[newLen];
            System.arraycopy(RESOURCES, 0, newObjs, 0, num_indice);
            RESOURCES = newObjs;
        }
    }

    // insertion sort of the entries from i to i2 by their low 15 id bits
    private static void sortCacheEntries(int[] ids, Object[] objs, int mask, int i, int i2) {
        while (i < i2) {
            int id = ids[i];
            Object obj = objs[i];
            int val = id & 32767;
            int j = i;
            while (j > 0 && (ids[j - 1] & 32767) > val) {
                ids[j] = ids[j - 1];
                objs[j] = objs[j - 1];
                j--;
            }
            ids[j] = id;
            objs[j] = obj;
            i++;
        }
    }

    private static byte[] loadBytes(int id, boolean isData) {
        byte[] data;
        if (id == 32767 || id == 0) {
            return null;
        }
        Object cached = isData ? getCachedObject(id) : null;
        if (cached != null) {
            data = (byte[]) cached;
        } else {
            byte[] data2 = readPackedBytes(id);
            if (data2 == null) {
                waitWhileBusy();
                byte[] buffer = new byte[512];
                InputStream is = openResourceStream(id);
                ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                try {
                    int bytesRead = is.read(buffer);
                    while (bytesRead > 0) {
                        out.write(buffer, 0, bytesRead);
                        bytesRead = is.read(buffer);
                    }
                    is.close();
                    out.close();
                    data = out.toByteArray();
                } catch (IOException e) {
                    throw new RuntimeException();
                }
            } else {
                data = data2;
            }
        }
        return data;
    }

    private static InputStream openStream(int id) {
        if (id == 32767 || id == 0) {
            return null;
        }
        Object cached = getCachedObject(id);
        byte[] data = cached != null ? (byte[]) cached : readPackedBytes(id);
        InputStream is = data == null ? openResourceStream(id) : new ByteArrayInputStream(data);
        return is;
    }

    private static InputStream openResourceStream(int id) {
        waitWhileBusy();
        String name = new StringBuffer().append("/").append(Integer.toHexString(id & 32767)).toString();
        return "/".getClass().getResourceAsStream(name);
    }

    // resources flagged 0x20000000 live inside a packed chunk file
    private static byte[] readPackedBytes(int id) {
        byte[] data = null;
        if ((id & 536870912) != 0) {
            single_idx_array[0] = id;
            loadChunk(single_idx_array, 0);
            data = (byte[]) getCachedObject(id);
        }
        return data;
    }

    private static int[] loadIntArray(int id) {
        if (id == 32767 || id == 0) {
            return null;
        }
        Object array = getCachedObject(id);
        if (array != null) {
            return (int[]) array;
        }
        int num_items;
        int[] array2;
        try {
            DataInputStream dis = new DataInputStream(openStream(id));
            num_items = dis.readUnsignedShort();
            array2 = readIntArray(dis, num_items);
            dis.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        putCachedObject(id, array2);
        return expandArray(array2, 0, num_items);
    }

    private static int[] expandArray(int[] ids, int start, int end) {
        int i = num_fetches;
        num_fetches = i + 1;
        int count = end;
        int used = 0;
        int[] out = new int[count];
        Vector arrays = new Vector(count);
        int sumEnd = count;
        for (int idx = start; idx < end; idx++) {
            int id = ids[idx];
            switch (id & 520093696) {
                case 83886080: {
                    // a composite is replaced by its members
                    int[] second = loadIntArray(id);
                    handleIfEnabled(id);
                    arrays.addElement(second);
                    sumEnd = sumEnd + second.length + (-1);
                }
                // falls through
                case 100663296:
                    id = 0;
                    break;
                default:
                    break;
            }
            out[used] = id;
            if (i == 0) {
                addProgress(0, 1);
            }
            used++;
        }
        arrays.addElement(out);
        int used2 = 0;
        int[] ints2 = new int[sumEnd];
        for (int i2 = 0; i2 < arrays.size(); i2++) {
            int[] current = (int[]) arrays.elementAt(i2);
            for (int i3 = 0; i3 < current.length; i3++) {
                if (current[i3] != 0) {
                    ints2[used2++] = current[i3];
                }
            }
        }
        num_fetches--;
        return ints2;
    }

    private static int loadChunk(int[] ids, int start) {
        int mid;
        int idx = start;
        int num_ids = ids.length;
        if ((mid = ids[start] >> 16 & 255) == 255) {
            mid = fallbackRes;
        }
        DataInputStream dis = new DataInputStream(openResourceStream(mid));
        try {
            int info_flags = dis.readUnsignedShort();
            boolean increment = (info_flags & 32768) != 0;
            int num_sizes = dis.readUnsignedShort();
            int[] info_ids = new int[num_sizes];
            int[] offsets = new int[num_sizes + 1];
            int min_id = 0;
            if (increment) {
                min_id = dis.readUnsignedShort();
            }
            for (int i = 0; i < num_sizes; i++) {
                if (increment) {
                    info_ids[i] = min_id + i;
                } else {
                    info_ids[i] = dis.readUnsignedShort();
                }
                offsets[i] = dis.readInt();
            }
            offsets[num_sizes] = dis.readInt();
            int to_skip = 0;
            for (int i2 = 0; i2 < num_sizes && idx < num_ids; i2++) {
                waitWhileBusy();
                int size = offsets[i2 + 1] - offsets[i2];
                if (info_ids[i2] == (ids[idx] & 32767)) {
                    if (to_skip > 0) {
                        dis.skip(to_skip);
                        to_skip = 0;
                    }
                    Object obj;
                    if ((ids[idx] & 520093696) == 16777216) {
                        obj = dis.readUTF().toCharArray();
                    } else {
                        byte[] tmp = new byte[size];
                        dis.read(tmp);
                        obj = tmp;
                    }
                    putCachedObject(ids[idx], obj);
                    idx++;
                    if (num_ids > 1) {
                        addProgress(2, 1);
                    }
                } else {
                    to_skip += size;
                }
            }
            dis.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        if (idx == start) {
            throw new RuntimeException();
        }
        return idx;
    }

    private static int[] resolveDependencies(int[] ids) {
        if (ids.length > 0) {
            setLimit(1, 2);
            sortByMask(ids, 0, ids.length - 1, 16744447);
            // drop duplicate ids from the sorted list
            int length = ids.length;
            int last = 0;
            for (int i = 1; i < length; i++) {
                if (ids[i] != ids[last]) {
                    last++;
                    ids[last] = ids[i];
                }
            }
            last++;
            int[] unique = new int[last];
            System.arraycopy(ids, 0, unique, 0, last);
            addProgress(1, 1);
            int num_ids = unique.length;
            int num_new_ids = num_ids;
            for (int i = 0; i < num_ids; i++) {
                if (getCachedObject(unique[i]) != null) {
                    unique[i] = 0;
                    num_new_ids--;
                }
            }
            if (num_new_ids != num_ids) {
                if (num_new_ids == 0) {
                    unique = null;
                } else {
                    int[] new_ids = new int[num_new_ids];
                    int used = -1;
                    for (int i2 = 0; i2 < num_ids; i2++) {
                        if (unique[i2] != 0) {
                            used++;
                            new_ids[used] = unique[i2];
                        }
                    }
                    unique = new_ids;
                }
            }
            ids = unique;
            fillProgress(1);
            if (ids != null) {
                setLimit(2, ids.length);
                int idx = 0;
                while (idx < ids.length) {
                    if ((ids[idx] & 536870912) != 0) {
                        idx = loadChunk(ids, idx);
                    } else {
                        int id = ids[idx];
                        putCachedObject(id, loadBytes(id, false));
                        idx++;
                        addProgress(2, 1);
                    }
                }
                fillProgress(2);
            }
        }
        return ids;
    }

    private static char[] loadChars(int id) {
        if (id == 32767 || id == 0) {
            return null;
        }
        Object array = getCachedObject(id);
        if (array == null) {
            single_idx_array[0] = id;
            resolveDependencies(single_idx_array);
            array = getCachedObject(id);
        }
        return (char[]) array;
    }

    private static void addPending(int id) {
        if (id == 32767 || id == 0) {
            return;
        }
        if (pending_idx == null) {
            pending_idx = new int[Math.max(8, indices_const >> 1)];
            indices_const = 0;
        }
        pending_idx[indices_const] = id;
        indices_const++;
        int size = pending_idx.length;
        if (indices_const >= size) {
            int[] new_idx = new int[size << 1];
            System.arraycopy(pending_idx, 0, new_idx, 0, size);
            pending_idx = new_idx;
        }
    }

    private static void flushPending() {
        for (int i = 0; i < 3; i++) {
            progress_cnt[i] = 0;
            progress_idx[i] = 0;
        }
        addProgress(0, 0);
        if (pending_idx == null) {
            return;
        }
        setLimit(0, indices_const);
        int[] array = expandArray(pending_idx, 0, indices_const);
        fillProgress(0);
        indices_const = 0;
        pending_ids = resolveDependencies(array);
    }

    private static void releasePending() {
        if (pending_ids != null) {
            for (int i = pending_ids.length - 1; i >= 0; i--) {
                handleIfEnabled(pending_ids[i]);
            }
            pending_ids = null;
        }
    }

    private static void waitWhileBusy() {
        while (disabled) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void initGame() {
        fallbackRes = resolvePackId("", title_variant);
        addPending(621674907);
        addPending(621674985);
        addPending(621674908);
        flushPending();
        font_image = loadResource(587465196);
        int image_names_id = 50332061;
        try {
            DataInputStream dis = new DataInputStream(openStream(image_names_id));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            time3 = dis.readUnsignedByte();
            next_midi = dis.readUnsignedByte();
            min_a = dis.readByte();
            dis.readByte();
            int filnalSize = dis.readUnsignedShort();
            int extendedSize = dis.readUnsignedShort();
            max_midi = filnalSize + extendedSize;
            char_codes = new int[max_midi];
            char_refs = new int[max_midi];
            char[] filnalNameLut = new char[filnalSize];
            an_timer = new short[filnalSize];
            i_timer = new short[filnalSize];
            count_popup = new byte[filnalSize];
            p_image = new byte[filnalSize];
            popup_id2 = new byte[filnalSize];
            key_number = new byte[filnalSize];
            last_key_number = new byte[filnalSize];
            char[] extendedNameLut = new char[extendedSize];
            cheat_key_number = new byte[extendedSize];
            last_cheat_key_number = new byte[extendedSize];
            for (int i = 0; i < filnalSize; i++) {
                filnalNameLut[i] = dis.readChar();
                an_timer[i] = dis.readShort();
                i_timer[i] = dis.readShort();
                count_popup[i] = dis.readByte();
                p_image[i] = dis.readByte();
                popup_id2[i] = dis.readByte();
                key_number[i] = dis.readByte();
                last_key_number[i] = dis.readByte();
                dis.readByte();
            }
            for (int i2 = 0; i2 < extendedSize; i2++) {
                extendedNameLut[i2] = dis.readChar();
                cheat_key_number[i2] = dis.readByte();
                last_cheat_key_number[i2] = dis.readByte();
            }
            // merge both sorted tables; extended entries are marked by negative references
            int iterator_filnal = 0;
            int iterator_extended = 0;
            int idx = 0;
            while (idx < max_midi) {
                if (iterator_extended != extendedSize && (iterator_filnal >= filnalSize || filnalNameLut[iterator_filnal] >= extendedNameLut[iterator_extended])) {
                    char_refs[idx] = (-1) - iterator_extended;
                    char_codes[idx] = extendedNameLut[iterator_extended];
                    iterator_extended++;
                } else {
                    char_refs[idx] = iterator_filnal + 1;
                    char_codes[idx] = filnalNameLut[iterator_filnal];
                    iterator_filnal++;
                }
                idx++;
            }
        } catch (Exception e) {
        }
        popup_cur = popup_cur2[0] = loadResource(33554846);
        for (int i3 = 1; i3 < 4; i3++) {
            popup_cur2[i3] = popup_cur2[0];
        }
        char[] colors_short = loadChars(1644102019);
        for (int i = 0; i < colors_short.length; i++) {
            minus_icon_x = Math.max(minus_icon_x, charAdvance(colors_short[i]));
        }
        for (int i4 = 0; i4 < 10; i4++) {
            n_increment = Math.max(n_increment, charAdvance((char) (48 + i4)));
        }
        releasePending();
        if (VERSION != 0) {
            CHARS = loadChars(570360064);
        }
        if (VERSION == NUM_VERSIONS) {
            loadChars(570360066);
        }
        System.gc();
    }

    private static void clearCaches() {
        game_image = null;
        small_font = null;
        System.gc();
    }

    private static void unloadLevel() {
        be_moved = false;
        title_image = null;
        pause_image = null;
        popup_x = null;
        popup_y = null;
        popup_image = null;
        str_title_menu = null;
        help_menu_items = null;
        free_resource(1644101988);
        free_resource(1644101990);
        free_resource(1644101968);
        System.gc();
    }

    private static void ensureLoaded() {
        if (!be_moved) {
            releaseTemp();
            releaseTemp();
            preloadImages();
            flushPending();
            loadUiImages();
            releasePending();
            str_title_menu = new char[13][30];
            help_menu_items = new int[13];
            System.gc();
        }
    }

    private static void preloadImages() {
        addPending(621674985);
        addPending(621674913);
        addPending(621674906);
    }

    private static void loadUiImages() {
        be_moved = true;
        pause_image = loadResource(570687978);
        popup_x = loadResource(570687979);
        popup_y = loadResource(570687982);
        popup_image = loadResource(570687981);
    }

    private static void releaseTemp() {
        if (tmp_datatypes_id) {
            tmp_datatypes_id = false;
            clearData();
        }
        System.gc();
    }

    private static void loadLevelData() throws IOException {
        str_commands = null;
        main_form = null;
        unloadLevel();
        clearData();
        DataInputStream dis = new DataInputStream(openStream(50332149));
        n_size2 = new int[1];
        for (int i = 0; i < n_size2.length; i++) {
            int[] indice = loadIntArray(621675101);
            n_size2[i] = indice[0];
            handleIfEnabled(621675101);
        }
        t_increment = new short[5][][];
        t_size = new short[5][][];
        t_size1 = new short[5][][];
        t_size2 = new short[5][][];
        t_size3 = new int[5][][];
        t_speed = new int[5][][];
        t_players_name = new byte[22][];
        for (int i2 = 0; i2 < 22; i2++) {
            t_players_name[i2] = new byte[dis.readShort()];
            dis.read(t_players_name[i2]);
        }
        weapon_speed = new int[305];
        weapon_timer = new short[305];
        weapon_name_idx = new short[305];
        player1_id = new byte[260];
        player2_id = new byte[260];
        player3_id = new byte[260];
        popup_images = new SpriteImage[260];
        for (int i3 = 0; i3 < 260; i3++) {
            weapon_speed[i3] = n_size2[dis.readByte()] + dis.readUnsignedByte();
            player1_id[i3] = dis.readByte();
            player2_id[i3] = dis.readByte();
            player3_id[i3] = dis.readByte();
        }
        for (int i4 = 260; i4 < 305; i4++) {
            weapon_speed[i4] = dis.readInt();
            weapon_timer[i4] = dis.readShort();
            weapon_name_idx[i4] = dis.readShort();
        }
        dis.close();
        loadLevel(4);
        loadLevel(title_image_id);
        loadImages(title_image_id, stage_index);
        loadImages(4, (title_image_id * 5) + stage_index);
        initTextBuffer();
        initBuffer();
    }

    private static void init(Graphics g) {
        fillBackground(g, 1574490);
        if (title_image == null) {
            try {
                switch (title_variant) {
                    case 0:
                    case 3:
                        title_image = loadResource(570556839);
                        break;
                    case 1:
                        title_image = loadResource(570556840);
                        break;
                    case 2:
                        title_image = loadResource(570556841);
                        break;
                    case 4:
                        title_image = loadResource(570556842);
                        break;
                    case 5:
                    case 6:
                        title_image = loadResource(570556843);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Missing image IMG_TITLE ").append(title_variant).toString());
            }
        }
        if (title_image != null) {
            title_image.drawAt(g, width2 / 2, 0, 17);
        }
    }

    private static void setNextState(int timer) {
        if (timer != 0) {
            stopSound();
            timer3 = timer;
            timer4 = timer;
        }
    }

    private static void drawBox(Graphics Gg, int x, int y, int w, int h, boolean isFilled, int shadowX, int shadowY) {
        int backup_x = shadowX;
        int shadowX2 = shadowX == -1 ? 6 : 0;
        while (shadowX2 < 3) {
            switch (shadowX2) {
                case 0:
                case 1:
                    Gg.setColor(isFilled ? COLORS[backup_x % 3] : 6494323);
                    break;
                case 2:
                case 3:
                    Gg.setColor(isFilled ? COLORS[(backup_x + 1) % 3] : 10477822);
                    break;
                case 4:
                case 5:
                    Gg.setColor(isFilled ? COLORS[(backup_x + 2) % 3] : 6494323);
                    break;
                case 6:
                    Gg.setColor(0);
                    break;
                default:
                    break;
            }
            Gg.drawRect(x + shadowX2, y + shadowX2, (w - 1) - (shadowX2 << 1), (h - 1) - (shadowX2 << 1));
            shadowX2++;
        }
        if (shadowY != -1) {
            Gg.setColor(shadowY);
            Gg.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
    }

    // copies a line into the next menu slot, optionally followed by "  < name >"
    private static void appendLogLine(char[] str, int name_size, char[] name, int num_items) {
        int curpos = charsLength(str);
        char[] buffer = str_title_menu[nitem_cur2];
        System.arraycopy(str, 0, buffer, 0, curpos);
        buffer[curpos] = '\0';
        if (name != null) {
            int num_replacements = charsLength(name);
            for (int i = 0; i < 2; i++) {
                buffer[curpos++] = ' ';
            }
            buffer[curpos++] = '<';
            buffer[curpos++] = ' ';
            System.arraycopy(name, 0, buffer, curpos, num_replacements);
            int curpos3 = curpos + num_replacements;
            buffer[curpos3++] = ' ';
            buffer[curpos3++] = '>';
            buffer[curpos3] = '\0';
        }
        help_menu_items[nitem_cur2++] = num_items;
    }

    private static void queueText(int id, int num_items) {
        appendLogLine(loadChars(id), -1, null, num_items);
    }

    private static void queueTextWithArg(int str_id, char[] name, int num_items) {
        appendLogLine(loadChars(str_id), -1, name, num_items);
    }
}
