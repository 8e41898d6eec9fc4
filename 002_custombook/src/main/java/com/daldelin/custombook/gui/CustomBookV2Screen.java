/*
 * Shows a two-page book whose numbered spreads hold text and image blocks sent by the server, and
 * lets a player with edit rights change them. The constructor copies each spread's block lists
 * into a local map. Init lays out the page bounds and buttons, installs handlers for image data
 * and upload results, and hooks the window's file-drop callback. Each frame the spread is laid out
 * page by page, and the image rectangles and text line spans drawn are recorded, so the mouse and
 * key handlers can map screen points back to blocks and character offsets. Decoded images become
 * textures on the client thread and are shared through two access-ordered caches; closing saves
 * the book, restores the drop callback and clears the handlers.
 */
package com.daldelin.custombook.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.custombook.DaldelinCustomBookMod;
import com.daldelin.custombook.data.V2ContentBlock;
import com.daldelin.custombook.data.V2SpreadData;
import com.daldelin.custombook.handlers.PacketManager;
import com.daldelin.custombook.packets.S2C_BookDataV2;
import com.daldelin.custombook.packets.S2C_ImageDataV2;
import com.daldelin.custombook.packets.S2C_UploadResultV2;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * All editing, dragging and overlay state lives in plain instance fields. The render pass writes
 * the hover flags and hit-test lists, and the next input event reads them, so input only ever acts
 * on what the last frame showed.
 */
public class CustomBookV2Screen extends class_437 {

    private static final class_2960 BOOK_TEXTURE =
            class_2960.method_60655("votivecustombook", "textures/gui/book.png");
    private static final class_2960 BOOK_LAYER_2 =
            class_2960.method_60655("votivecustombook", "textures/gui/book_sloi_2.png");

    private static final int TEXTURE_WIDTH  = 512;
    private static final int TEXTURE_HEIGHT = 512;
    private static final float GUI_SCALE    = 0.7f;
    /**
     * With a 512 px texture and scale 0.7 the book is (int)358.4 = 358 px square in GUI
     * coordinates. Every page bound and button position below is derived from this size.
     */
    private static final int BOOK_WIDTH     = (int)(TEXTURE_WIDTH  * GUI_SCALE);
    private static final int BOOK_HEIGHT    = (int)(TEXTURE_HEIGHT * GUI_SCALE);

    private static final int PAGE_TOP_MARGIN    = 87;
    private static final int PAGE_BOTTOM_MARGIN  = 87;
    private static final int LEFT_PAGE_RIGHT     = 254;
    private static final int RIGHT_PAGE_LEFT     = 258;
    private static final int LEFT_TEXT_X  = 24;
    private static final int LEFT_TEXT_Y  = 105;
    private static final int RIGHT_TEXT_X = 275;
    private static final int RIGHT_TEXT_Y = 135;
    private static final int TEXT_LINE_SPACING = 16;

    /**
     * Filled by recalcPageBounds on each init and shared by layout, scissor clipping, drag
     * clamping and click hit-testing.
     */
    private int leftPageX, leftPageW, rightPageX, rightPageW;
    private int pageTopY, pageBottomY, pageH;

    /**
     * The spread index is kept in 0..MAX_PAGES-1 by nextSpread. The image limit is enforced per
     * page side when a dropped image is inserted. The width ratio is clamped to 0.25..1.0 wherever
     * an image size is computed. Image height is capped at 80% of the page height. MAX_TEXT_LENGTH
     * is checked only for typed characters.
     */
    private static final int    MAX_PAGES            = 50;
    private static final int    MAX_IMAGES_PER_PAGE  = 3;
    private static final float  MIN_WIDTH_RATIO      = 0.25f;
    private static final float  MAX_WIDTH_RATIO      = 1.0f;
    private static final float  MAX_IMAGE_HEIGHT_RATIO = 0.8f;
    private static final int    MAX_TEXT_LENGTH      = 10000;

    private static final int MAX_CACHE_SIZE = 50;

    /**
     * Texture ids keyed by "bookId_v2_blockId", shared by every instance of the screen. The true
     * flag makes iteration order follow access, so removeEldestEntry drops the least recently used
     * entry once a put takes the size past 50. The map is wrapped in synchronizedMap because it is
     * read and written from render code and from queued tasks.
     */
    private static final Map<String, class_2960> GLOBAL_TEXTURE_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, class_2960>(MAX_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
                    if (size() > MAX_CACHE_SIZE) {
                        class_2960 evictedId = eldest.getValue();
                        String evictedKey = eldest.getKey();
                        // The texture is released later, on the client thread, not during the put.
                        // By then the key may have been stored again with the same id, or an open
                        // book screen may still be drawing that texture; in either case the
                        // release is skipped.
                        class_310.method_1551().execute(() -> {
                            try {
                                class_2960 current = GLOBAL_TEXTURE_CACHE.get(evictedKey);
                                if (current != null && current.equals(evictedId)) return;
                                // текстуру, которую показывает открытая книга, освобождает её закрытие
                                if (class_310.method_1551().field_1755 instanceof CustomBookV2Screen open && open.blockTextures.containsValue(evictedId)) return;
                                class_310.method_1551().method_1531().method_4615(evictedId);
                            } catch (Exception ignored) {}
                        });
                        // The matching image goes too, because tryLoadFromCache only restores a
                        // block when both caches still hold its key.
                        GLOBAL_IMAGE_CACHE.remove(evictedKey);
                        return true;
                    }
                    return false;
                }
            });
    /**
     * Same least-recently-used scheme as the texture cache with the same 50-entry limit. The
     * evicted BufferedImage is flushed to drop any resources it holds.
     */
    private static final Map<String, BufferedImage> GLOBAL_IMAGE_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(MAX_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                    if (size() > MAX_CACHE_SIZE) {
                        eldest.getValue().flush();
                        return true;
                    }
                    return false;
                }
            });

    private final S2C_BookDataV2 bookData;
    /**
     * Whether editing is allowed right now: the permission bit and not locked. It is recomputed
     * when the lock is toggled. Owner-only controls and saving check bookData.isCanEdit() instead,
     * so an owner can still unlock a locked book.
     */
    private boolean canEdit;
    /**
     * Keyed by spread number. Spreads are created lazily as the reader pages forward, and saveBook
     * sorts them by number before sending.
     */
    private final Map<Integer, V2SpreadData> spreads = new LinkedHashMap<>();
    /**
     * Zero-based; the page number drawn on screen is this value plus one.
     */
    private int currentSpread = 0;

    /**
     * Per-screen views of the block textures and source images, keyed by block id. blockImages is
     * a ConcurrentHashMap because loadBlockImageFromBase64 writes it directly, while the texture
     * map is written only inside tasks queued with execute.
     */
    private final Map<String, class_2960>   blockTextures = new HashMap<>();
    private final Map<String, BufferedImage> blockImages   = new ConcurrentHashMap<>();

    // Text editing state
    private boolean textEditing   = false;
    /**
     * editingBlockIdx indexes the unsorted block list of the side named by editingLeft, not the
     * order-sorted list. cursorPos is a char index into that block's raw content, including any
     * format prefixes.
     */
    private boolean editingLeft   = true;
    private int     editingBlockIdx = 0;
    private int     cursorPos     = 0;
    /**
     * A resize is measured from the mouse X and the width ratio captured on press. resizeCorner is
     * recorded, but the ratio math uses only horizontal movement.
     */
    private boolean resizing = false;
    private String  resizingBlockId = null;
    private boolean resizingLeft    = true;
    private int     resizeCorner    = 0;
    private float   resizeStartRatio = 0;
    private int     resizeStartX    = 0;
    /**
     * Dragging stores absolute offsets: each move event sets the offset to its start value plus
     * the total mouse delta since the press, so rounding errors do not pile up.
     */
    private boolean dragging        = false;
    private String  draggingBlockId = null;
    private boolean draggingLeft    = true;
    private int     dragStartMouseX = 0;
    private int     dragStartMouseY = 0;
    private float   dragStartOffsetX = 0;
    private float   dragStartOffsetY = 0;
    private boolean showContextMenu   = false;
    private int     contextMenuX, contextMenuY;
    private String  contextMenuBlockId = null;
    private boolean contextMenuLeft   = true;
    private int     hoveredMenuItem   = -1;
    /**
     * The array position of a label is the action code handed to applyBlockAction: 0 block, 1
     * float left, 2 float right, 3 delete. The toolbar labels below use the same codes.
     */
    private static final String[] MENU_LABELS = {"Блок", "Float Лево", "Float Право", "Удалить"};
    /**
     * Toolbar geometry shared by drawImageToolbar and findToolbarHit. Four 14 px buttons with 2 px
     * gaps give a 62 px strip.
     */
    private static final int TB_BTN_W = 14;
    private static final int TB_BTN_H = 12;
    private static final int TB_GAP   = 2;
    private static final String[] TB_LABELS = {"B", "L", "R", "X"};
    /**
     * A dropped file waits here until the player picks a side. The base64 holds the original file
     * bytes for upload, and the BufferedImage is used for the local preview texture and the aspect
     * ratio.
     */
    private boolean showDropChoice    = false;
    private BufferedImage pendingImage  = null;
    private String        pendingBase64 = null;
    private int           hoveredDropChoice = -1;
    // обработчик drag & drop, стоявший до экрана (игровой): возвращается при закрытии
    private GLFWDropCallback gameDropCallback = null;
    /**
     * False until the first install. It lets setupDragAndDrop tell the game's callback, which is
     * kept so close can restore it, apart from one of this screen's own earlier callbacks, which
     * is freed.
     */
    private boolean       dropCallbackSet = false;
    private int prevArrowX, prevArrowY, nextArrowX, nextArrowY;
    private boolean isPrevHovered, isNextHovered;
    /**
     * Fixed pixel nudges applied on top of the book-relative positions computed in init and
     * render.
     */
    private static final int NAVIGATION_Y_OFFSET = -21;
    private static final int PREV_ARROW_X_OFFSET = 233;
    private static final int NEXT_ARROW_X_OFFSET = -55;
    private static final int PAGE_NUMBER_X_OFFSET = 88;

    private int lockButtonX, lockButtonY;
    private static final int LOCK_BUTTON_SIZE = 16;
    private boolean isLockButtonHovered;

    private int formatButtonX, formatButtonY;
    private static final int FORMAT_BUTTON_SIZE = 16;
    private boolean isFormatButtonHovered;
    private boolean formatMode = true;

    private int helpButtonX, helpButtonY;
    private static final int HELP_BUTTON_SIZE = 16;
    private boolean isHelpButtonHovered;
    private boolean showingTutorial = false;

    private String tempMessage = null;
    private long   tempMessageTime = 0;
    /**
     * A status message stays visible for 3000 ms from showMessage and is expired lazily by the
     * render pass.
     */
    private static final long MESSAGE_DURATION = 3000;

    /**
     * Forces the sorted block lists to be rebuilt on the next frame. Set by every edit and cleared
     * at the end of each render.
     */
    private boolean needsRerender = true;
    private List<V2ContentBlock> cachedLeftSorted  = Collections.emptyList();
    private List<V2ContentBlock> cachedRightSorted = Collections.emptyList();
    private int cachedSpreadNum = -1;

    private String pendingUploadBlockId = null;

    /**
     * Rectangle that text flows around. w already includes a 4 px gap, and isLeft records whether
     * it is a left float.
     */
    private static class FloatRegion {
        int x, y, w, h; boolean isLeft;
        FloatRegion(int x,int y,int w,int h,boolean l){this.x=x;this.y=y;this.w=w;this.h=h;isLeft=l;}
    }

    /**
     * Screen rectangle of an image as drawn in the last frame. Clicks, drags, resizes and the
     * toolbar all hit-test against these.
     */
    private static class RenderedImageInfo {
        String blockId; boolean isLeft; int x,y,w,h;
        RenderedImageInfo(String id,boolean l,int x,int y,int w,int h){blockId=id;isLeft=l;this.x=x;this.y=y;this.w=w;this.h=h;}
    }
    private final List<RenderedImageInfo> renderedImages = new ArrayList<>();

    /**
     * One wrapped screen line of text. blockIdx is the block's position in the unsorted side list;
     * charOffset and charLen locate the shown text inside the raw content; x, y and w are the
     * line's screen position and the width it had.
     */
    private static class RenderedTextLine {
        boolean isLeft;
        int blockIdx;
        int charOffset;
        int charLen;
        float x;
        int y;
        int w;
        RenderedTextLine(boolean l, int bi, int co, int cl, float x, int y, int w) {
            this.isLeft = l; this.blockIdx = bi; this.charOffset = co; this.charLen = cl;
            this.x = x; this.y = y; this.w = w;
        }
    }
    private final List<RenderedTextLine> renderedTextLines = new ArrayList<>();

    /**
     * Each incoming spread is copied into the map, and a later spread with the same number
     * replaces an earlier one. Spread 0 is created if missing so the first page always renders.
     */
    public CustomBookV2Screen(S2C_BookDataV2 bookData) {
        super(class_2561.method_43470("Книга V2"));
        this.bookData = bookData;
        this.canEdit  = bookData.isCanEdit() && !bookData.isLocked();

        if (bookData.getSpreads() != null) {
            for (V2SpreadData sd : bookData.getSpreads())
                spreads.put(sd.getSpreadNum(), copySpread(sd));
        }
        spreads.computeIfAbsent(0, k -> new V2SpreadData(0, new ArrayList<>(), new ArrayList<>()));
    }

    /**
     * Only the lists are new; the block objects inside are the same references as in bookData, so
     * edits made through this screen change those objects too.
     */
    private V2SpreadData copySpread(V2SpreadData src) {
        List<V2ContentBlock> l = new ArrayList<>(), r = new ArrayList<>();
        if (src.getLeftBlocks()  != null) l.addAll(src.getLeftBlocks());
        if (src.getRightBlocks() != null) r.addAll(src.getRightBlocks());
        return new V2SpreadData(src.getSpreadNum(), l, r);
    }

    // ── NEAREST texture helpers ──────────────────────────────────────

    /**
     * Включает NEAREST-фильтр для уже зарегистрированной текстуры.
     */
    private static void applyNearestFilter(class_2960 id) {
        class_1060 tm = class_310.method_1551().method_1531();
        class_1044 tex = tm.method_4619(id);
        if (tex != null) tex.method_4527(false, false);
    }

    // Кэшированные NEAREST-текстуры фона (загружаем один раз)
    private static class_2960 BOOK_TEXTURE_NEAREST  = null;
    private static class_2960 BOOK_LAYER_2_NEAREST  = null;

    /**
     * Загружает ресурс через ImageIO, масштабирует до targetW×targetH,
     * создаёт новую NativeImageBackedTexture и регистрирует в TextureManager
     * с setFilter(false, false) = NEAREST.
     */
    private static class_2960 loadStaticAsNearest(class_2960 source, String dynamicName,
                                                   int targetW, int targetH) {
        class_310 mc = class_310.method_1551();
        try {
            // Every failure path (missing resource, undecodable image, any exception) returns the
            // source id, so the caller can draw the normal texture instead.
            Optional<class_3298> resOpt = mc.method_1478().method_14486(source);
            if (resOpt.isEmpty()) return source;

            try (InputStream in = resOpt.get().method_14482()) {
                BufferedImage src = ImageIO.read(in);
                if (src == null) return source;

                // Масштабируем до нужного размера
                BufferedImage dst = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = dst.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, targetW, targetH, null);
                g.dispose();

                int w = dst.getWidth(), h = dst.getHeight();
                class_1011 ni = new class_1011(w, h, false);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = dst.getRGB(x, y);
                        // Swaps the red and blue bytes and keeps alpha and green. For 0x80112233:
                        // masking keeps 0x80002200, red moves down as 0x11, blue moves up as
                        // 0x330000, giving 0x80332211.
                        int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                        ni.method_4305(x, y, abgr);
                    }
                }

                class_1043 tex = new class_1043(ni);
                tex.method_4527(false, false); // NEAREST

                // A fixed dynamic name, so registering again under the same name replaces the
                // earlier texture under that id.
                class_2960 dynId = class_2960.method_60655("votivecustombook", dynamicName);
                mc.method_1531().method_4616(dynId, tex);
                DaldelinCustomBookMod.LOGGER.info("Loaded NEAREST static texture {} -> {} (resized {}x{} -> {}x{})",
                        source, dynId, src.getWidth(), src.getHeight(), targetW, targetH);
                return dynId;
            }
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Failed to load NEAREST texture for {}: {}", source, e.getMessage());
        }
        return source;
    }

    /**
     * Рендерит текстуру с заданными UV-координатами и NEAREST-фильтром.
     */
    private static void drawTextureNearest(class_332 context, class_2960 texture,
            float x, float y, float w, float h,
            float u0, float v0, float u1, float v1,
            int textureWidth, int textureHeight) {
        context.method_51452();
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, texture);

        class_1060 tm = class_310.method_1551().method_1531();
        class_1044 tex = tm.method_4619(texture);
        if (tex != null && tex.method_4624() >= 0) {
            RenderSystem.bindTexture(tex.method_4624());
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        }

        float fu0 = u0 / textureWidth, fv0 = v0 / textureHeight;
        float fu1 = u1 / textureWidth, fv1 = v1 / textureHeight;

        Matrix4f m   = context.method_51448().method_23760().method_23761();
        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_60827(
                class_293.class_5596.field_27382, class_290.field_1585);
        buf.method_22918(m, x,     y,     0).method_22913(fu0, fv0);
        buf.method_22918(m, x,     y + h, 0).method_22913(fu0, fv1);
        buf.method_22918(m, x + w, y + h, 0).method_22913(fu1, fv1);
        buf.method_22918(m, x + w, y,     0).method_22913(fu1, fv0);
        class_286.method_43433(buf.method_60800());
    }

    // ── init ────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // Init can run more than once for the same screen, so every position is recomputed here
        // and the drop setup handles being repeated. recalcPageBounds has to come first because
        // the lock button is placed from rightPageX.
        super.method_25426();
        recalcPageBounds();

        // Загружаем фон как NEAREST
        if (BOOK_TEXTURE_NEAREST == null) {
            BOOK_TEXTURE_NEAREST  = loadStaticAsNearest(BOOK_TEXTURE,  "v2_book_nearest",       BOOK_WIDTH, BOOK_HEIGHT);
            BOOK_LAYER_2_NEAREST  = loadStaticAsNearest(BOOK_LAYER_2,  "v2_book_sloi_2_nearest", BOOK_WIDTH, BOOK_HEIGHT);
        }

        // Кнопки навигации
        int cx = (field_22789 - BOOK_WIDTH) / 2, cy = (field_22790 - BOOK_HEIGHT) / 2;
        // That is cy+277 for both arrows. The previous arrow lands at cx+247 and the next arrow at
        // cx+358-21-55 = cx+282.
        int baseNavigationY = cy + BOOK_HEIGHT - 60 - 21;
        prevArrowX = cx + 14 + PREV_ARROW_X_OFFSET;
        prevArrowY = baseNavigationY;
        nextArrowX = cx + BOOK_WIDTH - 21 + NEXT_ARROW_X_OFFSET;
        nextArrowY = baseNavigationY;

        // Кнопки управления: по правому краю правой страницы, выше страницы
        int buttonY = cy + 60 - LOCK_BUTTON_SIZE - 4;
        lockButtonX    = rightPageX + rightPageW - LOCK_BUTTON_SIZE;
        lockButtonY    = buttonY;
        formatButtonX  = lockButtonX - FORMAT_BUTTON_SIZE - 6;
        formatButtonY  = buttonY;
        helpButtonX    = formatButtonX - HELP_BUTTON_SIZE - 6;
        helpButtonY    = buttonY;

        setupPacketHandlers();
        if (canEdit) setupDragAndDrop();
        resetTextCursor();
    }

    /**
     * With the 358 px book the left page spans cx+16 to cx+177 (161 px) and the right page spans
     * cx+192 to cx+342 (150 px). The vertical text area is cy+60 to cy+298, so pageH = 238.
     */
    private void recalcPageBounds() {
        int cx = (field_22789 - BOOK_WIDTH) / 2, cy = (field_22790 - BOOK_HEIGHT) / 2;
        // Левая страница: x от cx+16 до cx+177 (ширина ~161px)
        // Правая страница: x от cx+192 до cx+342 (ширина ~150px)
        // Корешок: cx+177..cx+192
        leftPageX  = cx + 16;
        leftPageW  = (cx + 177) - leftPageX;
        rightPageX = cx + 192;
        rightPageW = (cx + BOOK_WIDTH - 16) - rightPageX;
        // Текст не выходит за пределы страниц - фиксированные границы
        pageTopY    = cy + 60;
        pageBottomY = cy + BOOK_HEIGHT - 60;
        pageH = pageBottomY - pageTopY;
    }

    private void setupPacketHandlers() {
        // The handlers set here replace any earlier ones on the packet manager, and close sets
        // them back to null.
        PacketManager pm = DaldelinCustomBookMod.getInstance().getPacketManager();

        // Обработчик данных изображений блоков
        Consumer<S2C_ImageDataV2> imgHandler = p -> {
            // Each packet is decoded as one complete image; the texture itself is built later on
            // the client thread.
            loadBlockImageFromBase64(p.getBlockId(), p.getBase64Chunk());
            needsRerender = true;
        };
        pm.setImageDataV2Handler(imgHandler);
        pm.setUploadResultV2Handler(this::handleUploadResult);

        // Previews that arrived before this screen opened are replayed through the same handler
        // and then dropped, so they are applied once.
        Map<String, S2C_ImageDataV2> cached = pm.getCachedV2Previews();
        if (!cached.isEmpty()) {
            DaldelinCustomBookMod.LOGGER.info("Applying " + cached.size() + " cached V2 previews");
            for (S2C_ImageDataV2 p : cached.values()) imgHandler.accept(p);
            pm.clearCachedV2Previews();
        }
    }

    /**
     * On success the message has the form "fileName|aspect". The split limit of 2 keeps any
     * further '|' characters inside the aspect part. An unparsable aspect stays 0 and
     * updateBlockContent ignores it. Every spread is searched because the block may have been
     * dragged or paged since the upload started.
     */
    private void handleUploadResult(S2C_UploadResultV2 r) {
        if (!r.isSuccess()) {
            showMessage("Ошибка загрузки: " + r.getMessage());
            pendingUploadBlockId = null;
            return;
        }
        // Сообщение сервера содержит fileName|aspectRatio
        // Обновляем блок -> реальное имя файла и соотношение сторон
        String msg = r.getMessage();
        String blockId = r.getBlockId();
        if (msg != null && msg.contains("|")) {
            String[] parts = msg.split("\\|", 2);
            String realFileName = parts[0];
            float aspect = 0f;
            try { aspect = Float.parseFloat(parts[1]); } catch (NumberFormatException ignored) {}
            // Найдём блок и обновим контент
            for (V2SpreadData sd : spreads.values()) {
                updateBlockContent(sd.getLeftBlocks(), blockId, realFileName, aspect);
                updateBlockContent(sd.getRightBlocks(), blockId, realFileName, aspect);
            }
        }
        pendingUploadBlockId = null;
        needsRerender = true;
    }

    /**
     * Only the first block with the id is changed. A non-positive aspect leaves the block's
     * existing ratio as it is.
     */
    private void updateBlockContent(List<V2ContentBlock> blocks, String blockId, String fileName, float aspect) {
        for (V2ContentBlock b : blocks) {
            if (b.getBlockId().equals(blockId)) {
                b.setContent(fileName);
                if (aspect > 0) b.setAspectRatio(aspect);
                break;
            }
        }
    }

    /**
     * glfwSetDropCallback returns the callback it replaces. The new callback only queues the
     * dropped paths onto the client's task queue, where handleDroppedFile runs.
     */
    private void setupDragAndDrop() {
        long w = class_310.method_1551().method_22683().method_4490();
        GLFWDropCallback previous = GLFW.glfwSetDropCallback(w, (win, count, names) ->
                class_310.method_1551().execute(() -> {
                    for (int i = 0; i < count; i++) handleDroppedFile(GLFWDropCallback.getName(names, i));
                })
        );
        // свой обработчик от прошлого init или разблокировки освобождаем, игровой запоминаем
        if (dropCallbackSet) { if (previous != null) previous.free(); }
        else { gameDropCallback = previous; dropCallbackSet = true; }
    }

    /**
     * Checks the extension case-insensitively, then the size limit of 2·1024·1024 = 2097152 bytes.
     * The bytes are decoded only to confirm they form an image, and the raw bytes are kept as
     * base64. A second drop before the choice is made overwrites the pending image.
     */
    private void handleDroppedFile(String filePath) {
        if (!canEdit) return;
        try {
            File f = new File(filePath);
            String n = f.getName().toLowerCase();
            if (!n.endsWith(".png") && !n.endsWith(".jpg") && !n.endsWith(".jpeg")) {
                showMessage("Только PNG/JPG"); return;
            }
            if (f.length() > 2 * 1024 * 1024) {
                showMessage("Файл > 2 МБ"); return;
            }
            byte[] data = Files.readAllBytes(f.toPath());
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) { showMessage("Неверный формат"); return; }
            pendingImage  = img;
            pendingBase64 = Base64.getEncoder().encodeToString(data);
            showDropChoice = true;
            hoveredDropChoice = -1;
        } catch (Exception ex) {
            DaldelinCustomBookMod.LOGGER.error("Drop error: " + ex.getMessage());
        }
    }

    // ── close ───────────────────────────────────────────────────────

    @Override
    public void method_25419() {
        // Saving depends on the permission alone, so an owner's edits are also sent while the book
        // is locked. A texture is released here only when the global cache does not hold the
        // block's key, for example the v2_tmp_ textures made for fresh uploads. Cached ones stay
        // for the next opening.
        if (bookData.isCanEdit()) saveBook();
        for (Map.Entry<String, class_2960> e : blockTextures.entrySet()) {
            String k = bookData.getBookId() + "_v2_" + e.getKey();
            if (!GLOBAL_TEXTURE_CACHE.containsKey(k)) {
                try { class_310.method_1551().method_1531().method_4615(e.getValue()); }
                catch (Exception ignored) {}
            }
        }
        blockTextures.clear(); blockImages.clear();
        long w = class_310.method_1551().method_22683().method_4490();
        // Puts the game's drop callback back and frees the one this screen installed, which the
        // set call returns.
        if (dropCallbackSet) {
            GLFWDropCallback own = GLFW.glfwSetDropCallback(w, gameDropCallback);
            if (own != null) own.free();
            dropCallbackSet = false;
        }
        PacketManager pm = DaldelinCustomBookMod.getInstance().getPacketManager();
        // Unhooks every handler and clears buffered chunks and previews, so late packets cannot
        // reach this closed screen.
        pm.setBookDataV2Handler(null); pm.setInitResultV2Handler(null);
        pm.setImageDataV2Handler(null); pm.setUploadResultV2Handler(null);
        pm.clearPendingChunks(); pm.clearCachedV2Previews();
        super.method_25419();
    }

    /**
     * Sends every spread in the map, including empty ones created just by paging forward, in
     * ascending spread-number order.
     */
    private void saveBook() {
        List<V2SpreadData> list = new ArrayList<>(spreads.values());
        list.sort(Comparator.comparingInt(V2SpreadData::getSpreadNum));
        DaldelinCustomBookMod.getInstance().getPacketManager()
                .sendSaveBookV2(bookData.getBookId(), list);
        DaldelinCustomBookMod.LOGGER.info("V2 book saved, spreads: " + list.size());
    }

    // ── navigation ──────────────────────────────────────────────────

    private void prevSpread() {
        if (currentSpread > 0) { commitTextEdits(); currentSpread--; resetTextCursor(); needsRerender = true; }
    }
    private void nextSpread() {
        // Stops at index 49. A spread visited for the first time gets empty lists so rendering and
        // editing can write into it.
        if (currentSpread >= MAX_PAGES - 1) return;
        commitTextEdits(); currentSpread++;
        spreads.computeIfAbsent(currentSpread, k -> new V2SpreadData(currentSpread,new ArrayList<>(),new ArrayList<>()));
        resetTextCursor(); needsRerender = true;
    }
    /**
     * Also closes the context menu, because its block id refers to the spread being left.
     */
    private void resetTextCursor() { textEditing=false; cursorPos=0; editingBlockIdx=0; editingLeft=true; showContextMenu=false; }
    /**
     * Keystrokes already change block content in place, so committing only leaves edit mode.
     */
    private void commitTextEdits() { textEditing=false; }

    // ── image loading ───────────────────────────────────────────────

    public void loadBlockImageFromBase64(String blockId, String base64Chunk) {
        // The texture id is fixed per block: bookId plus at most the first 16 characters of the
        // dash-stripped block id. Loading the same block again therefore replaces its texture
        // instead of adding a new one. A chunk that does not decode to an image is dropped
        // silently.
        try {
            byte[] data = Base64.getDecoder().decode(base64Chunk);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return;
            String key = bookData.getBookId() + "_v2_" + blockId;
            // Детерминированный Identifier: один блок = одна текстура = стабильные координаты
            class_2960 texId = class_2960.method_60655("votivecustombook",
                    "v2_block_" + bookData.getBookId() + "_" + blockId.replace("-","").substring(0, Math.min(16, blockId.replace("-","").length())));

            // Не перезаписываем полное изображение превью-версией
            if (GLOBAL_IMAGE_CACHE.containsKey(key)) {
                BufferedImage existing = GLOBAL_IMAGE_CACHE.get(key);
                boolean newIsPreview = image.getWidth() <= 256 && image.getHeight() <= 256;
                boolean existingIsFull = existing.getWidth() > 256 || existing.getHeight() > 256;
                if (newIsPreview && existingIsFull) return;
            }
            blockImages.put(blockId, image);
            final String fBlockId = blockId;
            final BufferedImage fImage = image;
            final class_2960 fTexId = texId;
            // Height over width; an 800×600 image gives 0.75, the value layout multiplies the
            // drawn width by.
            final float aspect = (float) image.getHeight() / image.getWidth();
            class_310.method_1551().execute(() -> {
                try {
                    class_1060 tm = class_310.method_1551().method_1531();
                    // Удаляем старую текстуру если есть (пересоздание после догрузки полного изображения)
                    if (tm.method_4619(fTexId) != null) {
                        tm.method_4615(fTexId);
                    }
                    // Создаём с RGBA-форматом (хранится как LE ABGR в NativeImage)
                    class_1011 ni = imageToNativeImage(fImage);
                    // If registration throws, the native image is closed here because no texture
                    // took ownership of it.
                    try {
                        class_1043 tex = new class_1043(ni);
                        tex.method_4527(false, false); // NEAREST
                        tm.method_4616(fTexId, tex);
                    } catch (Exception regEx) {
                        ni.close();
                        throw regEx;
                    }
                    // The local map is filled before the global caches, so this screen can draw
                    // the block even if the cache puts evict something.
                    blockTextures.put(fBlockId, fTexId);
                    GLOBAL_TEXTURE_CACHE.put(key, fTexId);
                    GLOBAL_IMAGE_CACHE.put(key, fImage);
                    // Сохраняем aspectRatio (нужно только если блок ещё не имеет)
                    for (V2SpreadData sd : spreads.values()) {
                        patchBlockAspect(sd.getLeftBlocks(),  fBlockId, aspect);
                        patchBlockAspect(sd.getRightBlocks(), fBlockId, aspect);
                    }
                    needsRerender = true;
                } catch (Exception ex) {
                    DaldelinCustomBookMod.LOGGER.error("V2 texture register error: " + ex.getMessage());
                }
            });
        } catch (Exception e) { DaldelinCustomBookMod.LOGGER.error("V2 loadBlockImage error: " + e.getMessage()); }
    }

    private void patchBlockAspect(List<V2ContentBlock> blocks, String blockId, float aspect) {
        for (V2ContentBlock b : blocks) {
            if (b.getBlockId().equals(blockId) && b.getAspectRatio() == 0) {
                b.setAspectRatio(aspect); break;
            }
        }
    }

    /**
     * Called every frame for each image block of the current spread. It does nothing once the
     * block is loaded locally and restores it only when both global caches hold the key. The cache
     * lookups refresh the access order, which keeps visible images from being evicted.
     */
    private void tryLoadFromCache(String blockId) {
        String key = bookData.getBookId() + "_v2_" + blockId;
        if (blockTextures.containsKey(blockId)) return;
        class_2960  tex = GLOBAL_TEXTURE_CACHE.get(key);
        BufferedImage img = GLOBAL_IMAGE_CACHE.get(key);
        if (tex != null && img != null) { blockTextures.put(blockId, tex); blockImages.put(blockId, img); }
    }

    /**
     * Non-ARGB images are first drawn into a TYPE_INT_ARGB copy, so the raster is backed by a
     * DataBufferInt and the cast below holds.
     */
    private class_1011 imageToNativeImage(BufferedImage buffered) {
        // Убеждаемся что изображение в TYPE_INT_ARGB
        int w = buffered.getWidth(), h = buffered.getHeight();
        BufferedImage argb = buffered.getType() == BufferedImage.TYPE_INT_ARGB
                ? buffered
                : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (argb != buffered) {
            Graphics2D g = argb.createGraphics();
            g.drawImage(buffered, 0, 0, null);
            g.dispose();
        }

        // The native image is closed if the copy fails, so the caller gets either a filled image
        // or an exception.
        class_1011 ni = new class_1011(w, h, true);
        try {
        // Пиксели растра в формате AARRGGBB, NativeImage ожидает AABBGGRR — переставляем R и B
        int[] pixels = ((DataBufferInt) argb.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < h; y++) {
            // Pixels are stored row-major, so pixel (x, y) sits at index y*w + x. The byte swap is
            // the same as in loadStaticAsNearest.
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int a = pixels[row + x]; // AARRGGBB
                // Конвертируем ARGB → AABBGGRR (ABGR LE)
                int abgr = (a & 0xFF00FF00) | ((a >> 16) & 0xFF) | ((a & 0xFF) << 16);
                ni.method_4305(x, y, abgr);
            }
        }
        } catch (Exception e) { ni.close(); throw e; }
        return ni;
    }

    // ── render ──────────────────────────────────────────────────────

    @Override protected void method_57734(float delta) {}

    /**
     * Left empty so this hook draws nothing; the main render paints its own dark overlay first.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    /**
     * The hover flags set here are read by the next click. Spread content is drawn before the
     * controls, and rendering it refills the hit-test lists. needsRerender is cleared after
     * everything is drawn, and the overlays come last in menu, drop dialog, tutorial order, so the
     * tutorial is on top.
     */
    @Override public void method_25394(class_332 context, int mx, int my, float delta) {
        // Тёмный полупрозрачный фон
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
        int cx = (field_22789 - BOOK_WIDTH)/2, cy = (field_22790 - BOOK_HEIGHT)/2;
        // The previous arrow only counts as hovered when an earlier spread exists; the next arrow
        // is always live.
        isPrevHovered = currentSpread > 0 && isOverArrow(mx, my, prevArrowX, prevArrowY);
        isNextHovered = isOverArrow(mx, my, nextArrowX, nextArrowY);

        // Lock and format hover need the edit permission, so for other players those buttons never
        // react to clicks. Help is available to everyone.
        isLockButtonHovered   = bookData.isCanEdit() && mx>=lockButtonX&&mx<=lockButtonX+LOCK_BUTTON_SIZE&&my>=lockButtonY&&my<=lockButtonY+LOCK_BUTTON_SIZE;
        isFormatButtonHovered = bookData.isCanEdit() && mx>=formatButtonX&&mx<=formatButtonX+FORMAT_BUTTON_SIZE&&my>=formatButtonY&&my<=formatButtonY+FORMAT_BUTTON_SIZE;
        isHelpButtonHovered   = mx>=helpButtonX&&mx<=helpButtonX+HELP_BUTTON_SIZE&&my>=helpButtonY&&my<=helpButtonY+HELP_BUTTON_SIZE;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Используем кэшированные NEAREST-версии (если загрузились)
        renderBookLayer(context, cx, cy, BOOK_TEXTURE_NEAREST  != null ? BOOK_TEXTURE_NEAREST  : BOOK_TEXTURE);
        renderSpreadContent(context, cx, cy);

        RenderSystem.disableBlend();

        String pageNum = String.valueOf(currentSpread + 1);
        int navigationY = cy + BOOK_HEIGHT - 60 + NAVIGATION_Y_OFFSET;
        int w = field_22793.method_1727(pageNum);
        // Centered on the book, then shifted 88 px right onto the right page.
        int pageNumX = cx + BOOK_WIDTH / 2 - w / 2 + PAGE_NUMBER_X_OFFSET;
        context.method_51433(field_22793, pageNum, pageNumX, navigationY, 0x040406, false);

        renderArrows(context, cx, cy);
        renderHelpButton(context, mx, my);
        if (bookData.isCanEdit()) {
            renderFormatButton(context, mx, my);
            renderLockButton(context, mx, my);
        }

        if (canEdit)
            context.method_51433(field_22793,"Перетащите PNG/JPG", cx+10, cy+BOOK_HEIGHT-20, 0x80888888, false);

        renderTempMessage(context, cx, cy);

        super.method_25394(context,mx,my,delta);
        needsRerender = false;
        if (showContextMenu) renderContextMenu(context, mx, my);
        if (showDropChoice)  renderDropChoiceDialog(context, mx, my);
        if (showingTutorial) renderTutorial(context, mx, my);
    }

    /**
     * The destination size equals the stated texture size, so the whole image is drawn 1:1 at
     * 358×358.
     */
    private void renderBookLayer(class_332 context, int cx, int cy, class_2960 texture) {
        RenderSystem.setShaderColor(1f,1f,1f,1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        context.method_25290(texture,cx,cy,0,0,BOOK_WIDTH,BOOK_HEIGHT,BOOK_WIDTH,BOOK_HEIGHT);
    }

    /**
     * Per frame: restore cached textures, re-sort blocks when needed, then draw each page clipped
     * to its own rectangle.
     */
    private void renderSpreadContent(class_332 context, int cx, int cy) {
        V2SpreadData sd = spreads.get(currentSpread);
        if (sd == null) return;
        // Подтягиваем текстуры блоков из глобального кэша
        for (V2ContentBlock b : sd.getLeftBlocks())  if (b.isImage()) tryLoadFromCache(b.getBlockId());
        for (V2ContentBlock b : sd.getRightBlocks()) if (b.isImage()) tryLoadFromCache(b.getBlockId());

        // Blocks are sorted by orderIndex only when something changed or the spread switched.
        // List.sort is stable, so blocks with equal indexes keep their list order.
        if (needsRerender || cachedSpreadNum != currentSpread) {
            cachedLeftSorted  = new ArrayList<>(sd.getLeftBlocks());
            cachedLeftSorted.sort(Comparator.comparingInt(V2ContentBlock::getOrderIndex));
            cachedRightSorted = new ArrayList<>(sd.getRightBlocks());
            cachedRightSorted.sort(Comparator.comparingInt(V2ContentBlock::getOrderIndex));
            cachedSpreadNum = currentSpread;
        }
        // Cleared every frame, so hit-testing always sees only what was drawn last.
        renderedImages.clear(); renderedTextLines.clear();

        // The scissor takes framebuffer pixels with the origin at the bottom-left, so GUI values
        // are multiplied by the scale factor and Y is flipped. For example, a GUI height of 480,
        // pageBottomY 298 and scale 2 give a bottom edge of (480-298)*2 = 364.
        double sc = class_310.method_1551().method_22683().method_4495();

        // Левая страница — обрезаем рисование границами страницы
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        try {
            GL11.glScissor(
                (int)(leftPageX * sc),
                (int)((field_22790 - pageBottomY) * sc),
                (int)(leftPageW * sc),
                (int)(pageH * sc)
            );
            renderPageBlocks(context, sd.getLeftBlocks(),  cachedLeftSorted,  true);
        } finally {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        // Правая страница
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        try {
            GL11.glScissor(
                (int)(rightPageX * sc),
                (int)((field_22790 - pageBottomY) * sc),
                (int)(rightPageW * sc),
                (int)(pageH * sc)
            );
            renderPageBlocks(context, sd.getRightBlocks(), cachedRightSorted, false);
        } finally {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }

    /**
     * Works in two passes over the sorted blocks. The first places the images, using estimated
     * text heights, and collects float and full-width bands. The second draws the images and
     * word-wraps the text around those bands while recording each line. The unsorted list is
     * needed because the recorded indexes point into it.
     */
    private void renderPageBlocks(class_332 context, List<V2ContentBlock> blocks,
            List<V2ContentBlock> sorted, boolean isLeft) {
        if (blocks == null || blocks.isEmpty()) return;
        // Строим идентити-индекс: позиция блока в ОРИГИНАЛЬНОМ списке (= индекс контента)
        // через IdentityHashMap, чтобы блоки с одинаковым содержимым не слипались
        Map<V2ContentBlock, Integer> blockIndexMap = new IdentityHashMap<>(blocks.size());
        // An IdentityHashMap keys by object, so two blocks that compare equal still get their own
        // indexes.
        for (int i = 0; i < blocks.size(); i++) blockIndexMap.put(blocks.get(i), i);

        int pageX  = isLeft ? leftPageX  : rightPageX;
        int pageW  = isLeft ? leftPageW  : rightPageW;
        // The float start offsets truncate: the left page begins pageTopY+12, the right one
        // pageTopY+33.
        int startY = isLeft ? (int)(pageTopY + 12.6f) : (int)(pageTopY + 33.6f);
        // (int)(238*0.8) = 190 px is the tallest an image may be drawn.
        int maxH   = (int)(pageH * MAX_IMAGE_HEIGHT_RATIO);
        int lineH  = 11;

        List<FloatRegion> floats  = new ArrayList<>();
        List<int[]>        imgRegs = new ArrayList<>();
        Map<String, RenderedImageInfo> imgByBlockId = new LinkedHashMap<>();
        int ty = startY;

        for (V2ContentBlock b : sorted) {
            if (b.isImage()) {
                // A missing or non-positive ratio becomes 0.5. On the 161 px left page that is 80
                // px wide; with the default aspect 0.75 the height is 60, under the 190 cap.
                float wr = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, b.getWidthRatio() > 0 ? b.getWidthRatio() : 0.5f));
                int imgW = (int)(pageW * wr);
                float aspect = b.getAspectRatio() > 0 ? b.getAspectRatio() : 0.75f;
                int imgH = Math.min((int)(imgW * aspect), maxH);
                int px = getImageX(isLeft, b, pageX, pageW, imgW);
                int imgRenderX = px + (int)b.getOffsetX();
                int imgRenderY = ty  + (int)b.getOffsetY();
                // Floats become regions that text wraps beside and do not move ty. Other images
                // reserve a full-width band from their top to 4 px below them, and only BLOCK
                // layout pushes ty down.
                if (b.getLayout() == V2ContentBlock.LayoutMode.FLOAT_LEFT || b.getLayout() == V2ContentBlock.LayoutMode.FLOAT_RIGHT)
                    floats.add(new FloatRegion(imgRenderX, imgRenderY, imgW+4, imgH, b.getLayout()==V2ContentBlock.LayoutMode.FLOAT_LEFT));
                else
                    imgRegs.add(new int[]{imgRenderY, imgRenderY + imgH + 4});
                RenderedImageInfo ri = new RenderedImageInfo(b.getBlockId(), isLeft, imgRenderX, imgRenderY, imgW, imgH);
                imgByBlockId.put(b.getBlockId(), ri);
                renderedImages.add(ri);
                if (b.getLayout() == V2ContentBlock.LayoutMode.BLOCK) ty += imgH + 4;
            } else {
                String c = b.getContent();
                if (c != null && !c.isEmpty()) {
                    for (String ln : c.split("\n", -1)) {
                        int lw = field_22793.method_1727(ln);
                        // Rough height estimate: each logical line needs ceil(width/pageW) rows,
                        // at least one. A 300 px line on a 161 px page counts as 2 rows, or 22 px.
                        // Floats and word breaks are ignored, because this only positions the
                        // images that follow.
                        int la = Math.max(1, (int) Math.ceil(lw / (double) Math.max(pageW, 30))); // защита от деления на 0
                        ty += la * lineH;
                    }
                } else ty += lineH;
            }
        }

        int curY = startY;
        List<FloatRegion> activeFloats = new ArrayList<>(floats);

        for (V2ContentBlock b : sorted) {
            // Blocks below the page bottom are skipped; the scissor would hide them anyway.
            if (curY >= pageBottomY) break;

            if (b.isImage()) {
                RenderedImageInfo ri = imgByBlockId.get(b.getBlockId());
                if (ri == null) continue;
                renderBlockImage(context, b, ri.x, ri.y, ri.w, ri.h);
                if (canEdit) {
                    drawResizeHandles(context, ri.x, ri.y, ri.w, ri.h);
                    drawImageToolbar(context, b, ri.x, ri.y, ri.w, ri.h);
                }
                // curY never moves back up, so a BLOCK image dragged above the text cursor does
                // not pull later text upward.
                if (b.getLayout() == V2ContentBlock.LayoutMode.BLOCK)
                    curY = Math.max(curY, ri.y + ri.h + 4);

            } else if (b.isText()) {
                String content = b.getContent() != null ? b.getContent() : "";
                // Берём реальный индекс блока через IdentityHashMap
                int blockIdx = blockIndexMap.getOrDefault(b, -1);

                // Разбиваем на логические строки по \n
                // Каждая логическая строка может занимать несколько экранных
                String[] logicalLines = content.split("\n", -1);
                int charPos = 0; // позиция в исходном контенте

                for (int li = 0; li < logicalLines.length && curY < pageBottomY; li++) {
                    String logLine = logicalLines[li];
                    boolean isLastLogical = (li == logicalLines.length - 1);
                    int logLineCharStart = charPos;

                    // Парсинг типа строки
                    int color = 0x040406;
                    boolean isCentered = false, isHeader = false;
                    String display = logLine;
                    int formatPrefixLen = 0; // символов-префиксов в рендер-строке

                    // The six-character combined prefixes are tested before the three-character
                    // ones. formatPrefixLen makes recorded offsets skip the prefix in the raw
                    // content. Replacing '&' with '§' keeps the length, so the offsets stay valid.
                    if (formatMode) {
                        if (display.startsWith("|||###") || display.startsWith("###|||")) {
                            formatPrefixLen = 6;
                            display = display.substring(6);
                            color = 0x590912; isHeader = true; isCentered = true;
                        } else if (display.startsWith("###")) {
                            formatPrefixLen = 3;
                            display = display.substring(3);
                            color = 0x590912; isHeader = true;
                        } else if (display.startsWith("|||")) {
                            formatPrefixLen = 3;
                            display = display.substring(3);
                            isCentered = true;
                        }
                        display = display.replace("&", "§");
                    }

                    // Авто-перенос внутри логической строки
                    int rawCharMoved  = 0;  // символов display уже выведено (вместе с пробелами переноса)

                    String remaining = display;

                    // Each pass emits at most one screen line and ends once the logical line is
                    // used up or the page bottom is reached.
                    while (curY < pageBottomY) {
                        boolean blocked = false;
                        // A line starting inside a full-width image band jumps to the band's
                        // bottom, and the loop checks again there.
                        for (int[] r : imgRegs) {
                            if (curY >= r[0] && curY < r[1]) { curY = r[1]; blocked = true; break; }
                        }
                        if (blocked) continue;
                        // Floats whose bottom is above the current line are dropped from
                        // activeFloats, so later lines get the full width back.
                        final int fc = curY; activeFloats.removeIf(f -> fc >= f.y + f.h);

                        int[] bounds = calcTextBounds(curY, lineH, activeFloats, pageX, pageW);
                        int indent = bounds[0], availW = bounds[1];
                        // Lines with less than 8 px of room are left blank and the text moves down
                        // a row. The second check runs after the width is clipped to the page's
                        // right edge.
                        if (indent >= pageX + pageW || availW < 8) { curY += lineH; continue; }
                        availW = Math.min(availW, pageX + pageW - indent);
                        if (availW < 8) { curY += lineH; continue; }

                        // Нарезаем remaining
                        String displayed;
                        int rawConsumed;
                        // An empty line still takes one row and records a zero-length span, so the
                        // cursor can sit there.
                        if (remaining == null || remaining.isEmpty()) {
                            displayed = ""; remaining = null; rawConsumed = 0;
                        } else if (field_22793.method_1727(remaining) <= availW) {
                            displayed = remaining; rawConsumed = remaining.length();
                            remaining = null;
                        } else {
                            // Shortens the prefix until it fits, but never below one character.
                            // lastIndexOf starts at bi, so a space just after the fitting prefix
                            // also counts. For "hello world" with "hello w" fitting, the space at
                            // 5 gives "hello" and leaves "world"; the space is consumed
                            // (rawConsumed 6) but not drawn.
                            int bi = remaining.length();
                            while (bi > 1 && field_22793.method_1727(remaining.substring(0, bi)) > availW) bi--;
                            int sp = remaining.lastIndexOf(' ', bi);
                            if (sp > 0) {
                                displayed = remaining.substring(0, sp); rawConsumed = sp + 1;
                                remaining = remaining.substring(sp + 1);
                            } else {
                                displayed = remaining.substring(0, bi); rawConsumed = bi;
                                remaining = remaining.substring(bi);
                            }
                        }

                        // Позиция начала displayed в content (с учётом префикса форматирования)
                        int charOffset = logLineCharStart + formatPrefixLen + rawCharMoved;
                        int charLen    = displayed.length();
                        renderedTextLines.add(new RenderedTextLine(isLeft, blockIdx, charOffset, charLen, indent, curY, availW));
                        rawCharMoved += rawConsumed;

                        // Рендер
                        boolean cursor = textEditing && editingLeft == isLeft && getEditingBlock(isLeft) == b;
                        float startX = indent;
                        if (isCentered)
                            startX = indent + (availW - field_22793.method_1727(displayed)) / 2.0f;

                        // Headers are drawn through a pushed matrix scaled by 1.15, so their
                        // shadow offset of 1 is scaled too.
                        if (isHeader) {
                            context.method_51448().method_22903();
                            context.method_51448().method_46416(startX, curY, 0);
                            context.method_51448().method_22905(1.15f, 1.15f, 1.0f);
                            context.method_51433(field_22793, displayed, 1, 1, 0x22000000, false);
                            context.method_51433(field_22793, displayed, 0, 0, color, false);
                            context.method_51448().method_22909();
                        } else {
                            context.method_51433(field_22793, displayed, (int)startX+1, curY+1, 0x22000000, false);
                            context.method_51433(field_22793, displayed, (int)startX,   curY,   color, false);
                        }

                        // Курсор
                        if (cursor) {
                            // The range includes its end, so a cursor just after a line's last
                            // character is drawn at the end of that line.
                            if (cursorPos >= charOffset && cursorPos <= charOffset + charLen) {
                                int idx = Math.min(cursorPos - charOffset, displayed.length());
                                String bef = displayed.substring(0, idx);
                                int cx2 = (int)startX + field_22793.method_1727(bef);
                                context.method_25294(cx2, curY, cx2+1, curY+lineH-2, 0xFF040406);
                            }
                        }

                        // A header row is (int)(11*1.15)+1 = 13 px, a plain row 11 px.
                        curY += isHeader ? (int)(lineH * 1.15f) + 1 : lineH;

                        if (remaining == null) break; // логическая строка закончена
                    }

                    // Adds one for the newline after every logical line except the last, matching
                    // the split.
                    charPos += logLine.length() + (isLastLogical ? 0 : 1); // +1 за \n
                }
            }
        }
    }

    /**
     * FLOAT_LEFT goes against the page's left edge and FLOAT_RIGHT against its right edge;
     * anything else is centered. An 80 px image on a 161 px page starts 40 px in.
     */
    private int getImageX(boolean isLeft, V2ContentBlock b, int pageX, int pageW, int imgW) {
        return switch (b.getLayout()) {
            case FLOAT_LEFT  -> pageX;
            case FLOAT_RIGHT -> pageX + pageW - imgW;
            default          -> pageX + (pageW - imgW) / 2;
        };
    }

    /**
     * Only floats that overlap the band [curY, curY+lineH) count. A left float moves the text
     * start to its right edge, gap included, and a right float cuts the width at its left edge.
     * The width can come out negative, which the caller treats as too narrow.
     */
    private int[] calcTextBounds(int curY, int lineH, List<FloatRegion> floats, int pageX, int pageW) {
        int textX = pageX, textW = pageW;
        for (FloatRegion f : floats) {
            if (curY+lineH > f.y && curY < f.y+f.h) {
                if (f.isLeft) {
                    int floatRight = f.x + f.w;
                    if (floatRight > textX) {
                        textW -= (floatRight - textX);
                        textX  = floatRight;
                    }
                } else {
                    textW = Math.min(textW, f.x - textX);
                }
            }
        }
        return new int[]{ textX, textW };
    }

    /**
     * Indexes the unsorted side list of the current spread and returns null when the index is out
     * of range.
     */
    private V2ContentBlock getEditingBlock(boolean isLeft) {
        V2SpreadData sd = spreads.get(currentSpread);
        if (sd == null) return null;
        List<V2ContentBlock> list = isLeft ? sd.getLeftBlocks() : sd.getRightBlocks();
        if (editingBlockIdx >= 0 && editingBlockIdx < list.size()) return list.get(editingBlockIdx);
        return null;
    }

    /**
     * Both the texture and the source image are needed, because the source size sets the drawing
     * aspect. Until they arrive, a grey box with "..." holds the place.
     */
    private void renderBlockImage(class_332 context, V2ContentBlock b, int x, int y, int imgW, int imgH) {
        class_2960 tex = blockTextures.get(b.getBlockId()); BufferedImage img = blockImages.get(b.getBlockId());
        if (tex != null && img != null) {
            RenderSystem.setShaderColor(1f,1f,1f,1f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // NEAREST: ставится один раз при создании, вызываем только drawTextureScaled
            drawTextureScaled(context, tex, x, y, imgW, imgH, img.getWidth(), img.getHeight());
        } else {
            context.method_25294(x,y,x+imgW,y+imgH,0x40888888);
            String ph="..."; context.method_51433(field_22793,ph,x+(imgW-field_22793.method_1727(ph))/2,y+imgH/2-4,0xFFAAAAAA,false);
        }
    }

    /**
     * Fits the image inside the box without distortion. An 800×400 source (aspect 2.0) in an 80×60
     * box fills the width at 80×40 and is moved down (60-40)/2 = 10 px.
     */
    private void drawTextureScaled(class_332 context, class_2960 texture,
                                    int x, int y, int dstW, int dstH, int srcW, int srcH) {
        // Вписываем с сохранением пропорций, без искажений
        float ia = (float) srcW/srcH, da = (float) dstW/dstH;
        int rw, rh, rx, ry;
        if (ia >= da) {
            rw = dstW; rh = (int)(dstW/ia); rx = x; ry = y + (dstH - rh)/2;
        } else {
            rh = dstH; rw = (int)(dstH*ia); rx = x + (dstW - rw)/2; ry = y;
        }
        context.method_25293(texture, rx, ry, rw, rh, 0, 0, srcW, srcH, srcW, srcH);
    }

    /**
     * The drawn handles are 6 px squares, while findResizeCorner accepts 8 px squares at the same
     * corners.
     */
    private void drawResizeHandles(class_332 context, int x, int y, int w, int h) {
        int s=6;
        int[] cx={x,x+w-s,x,x+w-s}, cy={y,y,y+h-s,y+h-s};
        for (int i=0;i<4;i++) context.method_25294(cx[i],cy[i],cx[i]+s,cy[i]+s,0xCC4488FF);
        drawBorder(context,x,y,w,h,0x804488FF);
    }

    /**
     * Centered 2 px below the image. The button that matches the current layout is highlighted and
     * the delete button is tinted red. The geometry must stay in step with findToolbarHit.
     */
    private void drawImageToolbar(class_332 context, V2ContentBlock block, int imgX, int imgY, int imgW, int imgH) {
        int totalW = TB_LABELS.length*TB_BTN_W + (TB_LABELS.length-1)*TB_GAP;
        int tx = imgX + (imgW - totalW)/2, ty = imgY + imgH + 2;
        V2ContentBlock.LayoutMode lm = block.getLayout();
        for (int i=0;i<TB_LABELS.length;i++) {
            int bx=tx+i*(TB_BTN_W+TB_GAP), by=ty;
            boolean active = (i==0&&lm==V2ContentBlock.LayoutMode.BLOCK)||(i==1&&lm==V2ContentBlock.LayoutMode.FLOAT_LEFT)||(i==2&&lm==V2ContentBlock.LayoutMode.FLOAT_RIGHT);
            boolean isDel = i==3;
            int bg = active ? 0xCC4488FF : isDel ? 0xCC882222 : 0xCC333333;
            context.method_25294(bx,by,bx+TB_BTN_W,by+TB_BTN_H,bg);
            drawBorder(context,bx,by,TB_BTN_W,TB_BTN_H,active?0xFF6699FF:0xFF555555);
            int tc = active?0xFFFFFF:isDel?0xFF6666:0xBBBBBB;
            int lw = field_22793.method_1727(TB_LABELS[i]);
            context.method_51433(field_22793, TB_LABELS[i], (int)(bx+(TB_BTN_W-lw)/2f), by+2, tc, false);
        }
    }

    private void renderArrows(class_332 context, int cx, int cy) {
        int leftArrowColor  = isPrevHovered&&currentSpread>0 ? 0xFF222222 : 0xFFAAAAAA;
        int rightArrowColor = isNextHovered                  ? 0xFF222222 : 0xFFAAAAAA;
        if (currentSpread>0) context.method_51433(field_22793,"<",prevArrowX,prevArrowY,leftArrowColor,false);
        context.method_51433(field_22793,">",nextArrowX,nextArrowY,rightArrowColor,false);
    }

    /**
     * Each arrow counts as a 10 px square from its text origin, edges included.
     */
    private boolean isOverArrow(int mx, int my, int ax, int ay) { return mx>=ax&&mx<=ax+10&&my>=ay&&my<=ay+10; }

    /**
     * Drawn at depth 200, and the tooltip at 210, so both sit above the page content.
     */
    private void renderLockButton(class_332 context, int mouseX, int mouseY) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 200);
        int bgColor = isLockButtonHovered ? (bookData.isLocked()?0xFFCC0000:0xFF00CC00) : (bookData.isLocked()?0xFF990000:0xFF009900);
        context.method_25294(lockButtonX,lockButtonY,lockButtonX+LOCK_BUTTON_SIZE,lockButtonY+LOCK_BUTTON_SIZE,bgColor);
        drawBorder(context,lockButtonX,lockButtonY,LOCK_BUTTON_SIZE,LOCK_BUTTON_SIZE,bookData.isLocked()?0xFFFF0000:0xFF00FF00);
        String icon = bookData.isLocked()?"[X]":"[ ]";
        int iw=field_22793.method_1727(icon), ix=lockButtonX+(LOCK_BUTTON_SIZE-iw)/2, iy=lockButtonY+4;
        context.method_51433(field_22793, icon, ix, iy, 0xFFFFFFFF, false);
        context.method_51448().method_22909();
        if (isLockButtonHovered) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 210);
            String tip = bookData.isLocked()?"Разблокировать":"Заблокировать";
            int tw=field_22793.method_1727(tip), tx2=mouseX+8, ty2=mouseY-14;
            context.method_25294(tx2-2,ty2-2,tx2+tw+4,ty2+12,0xE0000000);
            context.method_25303(field_22793, tip, tx2, ty2, 0xFFFFFF);
            context.method_51448().method_22909();
        }
    }

    /**
     * Saves first, so pending edits are sent before the lock state changes. The local flag is
     * flipped without waiting for the server, and canEdit is recomputed. On lock the drop callback
     * stays installed, but handleDroppedFile then refuses files.
     */
    private void toggleLockV2() {
        saveBook();
        boolean nl = !bookData.isLocked();
        DaldelinCustomBookMod.getInstance().getPacketManager().sendToggleLockV2(bookData.getBookId(), nl);
        bookData.setLocked(nl); canEdit = bookData.isCanEdit() && !bookData.isLocked();
        if (canEdit) setupDragAndDrop();
        needsRerender = true;
    }

    private void renderFormatButton(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0,0,200);
        int bg = isFormatButtonHovered?(formatMode?0xFF666666:0xFF00AA00):(formatMode?0xFF4A3933:0xFF008800);
        ctx.method_25294(formatButtonX,formatButtonY,formatButtonX+FORMAT_BUTTON_SIZE,formatButtonY+FORMAT_BUTTON_SIZE,bg);
        drawBorder(ctx,formatButtonX,formatButtonY,FORMAT_BUTTON_SIZE,FORMAT_BUTTON_SIZE,formatMode?0xFFFFFFFF:0xFF00FF00);
        String icon = "{}"; int iw=field_22793.method_1727(icon), ix=formatButtonX+(FORMAT_BUTTON_SIZE-iw)/2, iy=formatButtonY+4;
        ctx.method_51433(field_22793,icon,ix,iy,0xFFFFFFFF,false); ctx.method_51448().method_22909();
        if (isFormatButtonHovered) {
            ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0,0,210);
            String tip = formatMode?"Форматирование вкл.":"Форматирование выкл.";
            int tw=field_22793.method_1727(tip), tx=mx+8, ty=my-14;
            ctx.method_25294(tx-2,ty-2,tx+tw+4,ty+12,0xE0000000); ctx.method_25303(field_22793,tip,tx,ty,0xFFFFFF); ctx.method_51448().method_22909();
        }
    }

    private void renderHelpButton(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0,0,200);
        int bg = isHelpButtonHovered?0xFFFFAA00:0xFF4A3933;
        ctx.method_25294(helpButtonX,helpButtonY,helpButtonX+HELP_BUTTON_SIZE,helpButtonY+HELP_BUTTON_SIZE,bg);
        drawBorder(ctx,helpButtonX,helpButtonY,HELP_BUTTON_SIZE,HELP_BUTTON_SIZE,0xFFFFFFFF);
        String icon="i"; int iw=field_22793.method_1727(icon), ix=helpButtonX+(HELP_BUTTON_SIZE-iw)/2, iy=helpButtonY+4;
        ctx.method_51433(field_22793,icon,ix,iy,0xFFFFFFFF,false); ctx.method_51448().method_22909();
        if (isHelpButtonHovered) {
            ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0,0,210);
            String tip="Помощь"; int tw=field_22793.method_1727(tip), tx=mx+8, ty=my-14;
            ctx.method_25294(tx-2,ty-2,tx+tw+4,ty+12,0xE0000000); ctx.method_25303(field_22793,tip,tx,ty,0xFFFFFF); ctx.method_51448().method_22909();
        }
    }

    /**
     * The dialog and button sizes here are repeated in the click handler's tutorial branch and
     * must match. Empty strings add a 6 px gap instead of an 11 px row.
     */
    private void renderTutorial(class_332 ctx, int mx, int my) {
        int dw=340,dh=280,bw=90,bh=22, dx=(field_22789-dw)/2, dy=(field_22790-dh)/2;
        ctx.method_25294(0,0,field_22789,field_22790,0xAA000000);
        ctx.method_25294(dx,dy,dx+dw,dy+dh,0xFF1C1C1C);
        drawBorder(ctx,dx,dy,dw,dh,0xFF3C3C3C);
        drawBorder(ctx,dx+1,dy+1,dw-2,dh-2,0xFF2C2C2C);
        String title = canEdit?"Редактор книги V2":"Режим чтения V2";
        int tw=field_22793.method_1727(title), tx=dx+(dw-tw)/2;
        ctx.method_25303(field_22793,title,tx,dy+12,0xFFE5E5E5);
        ctx.method_25294(dx+20,dy+30,dx+dw-20,dy+31,0xFF3C3C3C);
        String[] lines;
        if (canEdit) {
            lines=new String[]{
                "Редактирование текста:", "• ЛКМ на страницу — начать печатать", "",
                "Форматирование (кнопка {}):",
                "• ### — заголовок (красный, крупный)",
                "• ||| — центрирование текста",
                "• |||### или ###||| — центр. заголовок",
                "• & — цветокоды Minecraft", "",
                "Работа с изображениями:",
                "• Перетащите PNG/JPG — вставить",
                "• ЛКМ тянуть — переместить картинку",
                "• Уголки — изменить размер",
                "• B/L/R/X — режим обтекания / удалить",
                "• Макс. размер: 2 МБ", "",
                "Навигация:",
                "• Замок — блокировка книги",
                "• ESC — сохранить и выйти"
            };
        } else {
            lines=new String[]{
                "Режим чтения:", "",
                "• Вы можете только просматривать книгу",
                "• Стрелки < > — листать страницы",
                "• ESC — закрыть книгу", "",
                "Владелец этой книги может:",
                "• Редактировать текст и картинки",
                "• Перемещать и масштабировать изображения",
                "• Блокировать книгу от изменений"
            };
        }
        int ly=dy+42;
        for (String line : lines) {
            if (line.isEmpty()) { ly+=6; continue; }
            // Bullet lines are tested first, so a bullet that contains ':' is still drawn in the
            // bullet colour.
            int color = line.startsWith("•")?0xFF909090:line.contains(":")?0xFFD0D0D0:0xFFB0B0B0;
            ctx.method_51433(field_22793,line,dx+20,ly,color,false); ly+=11;
        }
        int bx=dx+(dw-bw)/2, by=dy+dh-bh-12;
        boolean hov = mx>=bx&&mx<=bx+bw&&my>=by&&my<=by+bh;
        if (hov) ctx.method_25294(bx,by,bx+bw,by+bh,0xFF2A2A2A);
        drawBorder(ctx,bx,by,bw,bh,hov?0xFF505050:0xFF3C3C3C);
        String bl="Закрыть"; ctx.method_51433(field_22793,bl,(int)(bx+(bw-field_22793.method_1727(bl))/2f),by+7,hov?0xFFFFFFFF:0xFFB0B0B0,false);
    }

    // Context menu
    private void showContextMenuFor(String blockId, boolean isLeft, int mx, int my) {
        contextMenuBlockId=blockId; contextMenuLeft=isLeft;
        contextMenuX=mx; contextMenuY=my; showContextMenu=true; hoveredMenuItem=-1;
    }
    /**
     * Also works out hoveredMenuItem, which the next click uses. Rows are 20 px starting 3 px
     * below the top, so four items make the menu 4*20+6 = 86 px tall.
     */
    private void renderContextMenu(class_332 ctx, int mx, int my) {
        int mw=110, ih=20, mh=MENU_LABELS.length*ih+6;
        hoveredMenuItem=-1;
        if (mx>=contextMenuX&&mx<=contextMenuX+mw) for (int i=0;i<MENU_LABELS.length;i++) { int iy=contextMenuY+3+i*ih; if (my>=iy&&my<=iy+ih){hoveredMenuItem=i;break;} }
        ctx.method_25294(contextMenuX,contextMenuY,contextMenuX+mw,contextMenuY+mh,0xE8000000);
        drawBorder(ctx,contextMenuX,contextMenuY,mw,mh,0xFF444444);
        for (int i=0;i<MENU_LABELS.length;i++) {
            int iy=contextMenuY+3+i*ih;
            if (hoveredMenuItem==i) ctx.method_25294(contextMenuX+1,iy,contextMenuX+mw-1,iy+ih,0x40FFFFFF);
            int color = i==3?(hoveredMenuItem==i?0xFF5555:0xAA4444):(hoveredMenuItem==i?0xFFFFFF:0xAAAAAA);
            ctx.method_25303(field_22793,MENU_LABELS[i],contextMenuX+7,iy+6,color);
        }
    }
    private void applyContextMenuAction(int action) {
        showContextMenu=false; applyBlockAction(contextMenuBlockId, contextMenuLeft, action);
    }

    // Drop choice dialog
    private void renderDropChoiceDialog(class_332 ctx, int mx, int my) {
        int dw=200, dh=80, bw=80, bh=25;
        int dx=(field_22789-dw)/2, dy=(field_22790-dh)/2;
        ctx.method_25294(0,0,field_22789,field_22790,0x80000000);
        ctx.method_25294(dx,dy,dx+dw,dy+dh,0xF0000000);
        drawBorder(ctx,dx,dy,dw,dh,0xFF666666);
        String title="Куда вставить?";
        int tw=field_22793.method_1727(title), tx=dx+(dw-tw)/2;
        ctx.method_25303(field_22793,title,tx,dy+10,0xFFFFFF);
        int by=dy+40, lx=dx+15, rx=dx+dw-bw-15;
        hoveredDropChoice=-1;
        if (my>=by&&my<=by+bh) {
            if (mx>=lx&&mx<=lx+bw) hoveredDropChoice=0;
            else if (mx>=rx&&mx<=rx+bw) hoveredDropChoice=1;
        }
        renderDropButton(ctx,"Лево", lx, by, bw, bh, hoveredDropChoice==0);
        renderDropButton(ctx,"Право",rx, by, bw, bh, hoveredDropChoice==1);
    }
    private void renderDropButton(class_332 ctx, String label, int x, int y, int w, int h, boolean hov) {
        ctx.method_25294(x,y,x+w,y+h,hov?0xFF4A4A4A:0xFF2A2A2A);
        drawBorder(ctx,x,y,w,h,0xFF888888);
        ctx.method_25303(field_22793,label,x+(w-field_22793.method_1727(label))/2,y+8,hov?0xFFFFFF:0xCCCCCC);
    }

    /**
     * At most three images per side. The new block gets a random UUID, BLOCK layout at half width,
     * and the image's aspect. A preview texture is registered under v2_tmp_ plus 16 of the 32 hex
     * digits of the UUID. The upload result later replaces the block content with the server's
     * file name.
     */
    private void insertImageOnSide(boolean left) {
        if (!canEdit||pendingBase64==null||pendingImage==null) { showDropChoice=false; return; }
        V2SpreadData sd = spreads.computeIfAbsent(currentSpread, k -> new V2SpreadData(currentSpread,new ArrayList<>(),new ArrayList<>()));
        List<V2ContentBlock> list = left ? sd.getLeftBlocks() : sd.getRightBlocks();
        long cnt = list.stream().filter(V2ContentBlock::isImage).count();
        if (cnt >= MAX_IMAGES_PER_PAGE) { showMessage("Максимум " + MAX_IMAGES_PER_PAGE + " картинки на странице"); showDropChoice=false; pendingImage=null; pendingBase64=null; return; }
        String tmpId = UUID.randomUUID().toString();
        float aspect = (float) pendingImage.getHeight()/pendingImage.getWidth(); // сохраняем соотношение
        V2ContentBlock nb = new V2ContentBlock();
        nb.setBlockId(tmpId); nb.setType(V2ContentBlock.BlockType.IMAGE); nb.setContent("");
        nb.setLayout(V2ContentBlock.LayoutMode.BLOCK); nb.setWidthRatio(0.5f);
        nb.setAspectRatio(aspect);
        // A new block's orderIndex is the list size at insertion.
        nb.setOrderIndex(list.size()); list.add(nb);
        // Регистрируем временную текстуру
        blockImages.put(tmpId, pendingImage);
        final BufferedImage tmpImg = pendingImage;
        class_310.method_1551().execute(() -> {
            try {
                class_2960 texId = class_2960.method_60655("votivecustombook","v2_tmp_"+bookData.getBookId()+"_"+tmpId.replace("-","").substring(0,16));
                class_1060 tm = class_310.method_1551().method_1531();
                class_1043 tex = new class_1043(imageToNativeImage(tmpImg));
                tex.method_4527(false, false);
                tm.method_4616(texId, tex);
                blockTextures.put(tmpId, texId);
                needsRerender = true;
            } catch (Exception e) { DaldelinCustomBookMod.LOGGER.error("V2 tmp texture error: " + e.getMessage()); }
        });
        String side = left ? "LEFT" : "RIGHT";
        pendingUploadBlockId = tmpId;
        DaldelinCustomBookMod.getInstance().getPacketManager()
            .sendUploadImageV2(bookData.getBookId(), currentSpread, side, tmpId, pendingBase64);
        showDropChoice=false; pendingImage=null; pendingBase64=null;
        needsRerender=true;
        showMessage("Загрузка...");
    }

    // Messages
    private void showMessage(String msg) { tempMessage=msg; tempMessageTime=System.currentTimeMillis(); }
    private void renderTempMessage(class_332 ctx, int cx, int cy) {
        if (tempMessage==null) return;
        if (System.currentTimeMillis()-tempMessageTime>=MESSAGE_DURATION) { tempMessage=null; return; }
        int tw=field_22793.method_1727(tempMessage), tx=cx+BOOK_WIDTH/2-tw/2, ty=cy+BOOK_HEIGHT/2;
        ctx.method_25294(tx-10,ty-5,tx+tw+10,ty+15,0xD0000000);
        ctx.method_25303(field_22793,tempMessage,tx,ty,0xFFFFFF);
    }

    /**
     * The four 1 px strips lie inside the rectangle, so the border does not widen it.
     */
    private void drawBorder(class_332 ctx, int x, int y, int w, int h, int c) {
        ctx.method_25294(x,y,x+w,y+1,c); ctx.method_25294(x,y+h-1,x+w,y+h,c);
        ctx.method_25294(x,y,x+1,y+h,c); ctx.method_25294(x+w-1,y,x+w,y+h,c);
    }

    // Input handling
    @Override
    public boolean method_25402(double mx_, double my_, int button) {
        int mx=(int)mx_, my=(int)my_;
        if (showContextMenu) {
            // A click on no item just closes the menu, and the click does not go any further.
            if (button==0&&hoveredMenuItem>=0) applyContextMenuAction(hoveredMenuItem); else showContextMenu=false;
            return true;
        }
        if (showingTutorial&&button==0) {
            int dw=340,dh=280,bw=90,bh=22, dx=(field_22789-dw)/2, dy=(field_22790-dh)/2;
            int btnX=dx+(dw-bw)/2, btnY=dy+dh-bh-12;
            if (mx>=btnX&&mx<=btnX+bw&&my>=btnY&&my<=btnY+bh) showingTutorial=false;
            return true;
        }
        if (showDropChoice) {
            if (button==0) {
                if (hoveredDropChoice==0) insertImageOnSide(true);
                else if (hoveredDropChoice==1) insertImageOnSide(false);
                else { showDropChoice=false; pendingImage=null; pendingBase64=null; }
            }
            return true;
        }
        // Кнопки управления
        if (button==0&&isHelpButtonHovered) { showingTutorial=true; return true; }
        if (button==0&&bookData.isCanEdit()&&isFormatButtonHovered) { formatMode=!formatMode; needsRerender=true; return true; }
        if (button==0&&bookData.isCanEdit()&&isLockButtonHovered) { toggleLockV2(); return true; }
        if (button==0) {
            if (isPrevHovered&&currentSpread>0) { prevSpread(); return true; }
            if (isNextHovered) { nextSpread(); return true; }
        }
        if (!canEdit) return super.method_25402(mx_,my_,button);

        if (button==1) {
            RenderedImageInfo hit = findImageAt(mx,my);
            if (hit!=null) { showContextMenuFor(hit.blockId,hit.isLeft,mx,my); return true; }
        }
        if (button==0) {
            ToolbarHit tbHit = findToolbarHit(mx,my);
            if (tbHit!=null) { applyToolbarAction(tbHit); return true; }
            ResizeHit rh = findResizeCorner(mx,my);
            if (rh!=null) {
                resizing=true; resizingBlockId=rh.blockId; resizingLeft=rh.isLeft;
                resizeCorner=rh.corner; resizeStartX=mx; resizeStartRatio=getBlock(rh.blockId,rh.isLeft).getWidthRatio();
                return true;
            }
            RenderedImageInfo dragHit = findImageAt(mx,my);
            if (dragHit!=null) {
                V2ContentBlock b = getBlock(dragHit.blockId,dragHit.isLeft);
                if (b!=null) {
                    dragging=true; draggingBlockId=dragHit.blockId; draggingLeft=dragHit.isLeft;
                    dragStartMouseX=mx; dragStartMouseY=my;
                    dragStartOffsetX=b.getOffsetX(); dragStartOffsetY=b.getOffsetY();
                    return true;
                }
            }
            // Clicks in the spine (cx+177 to cx+192) are sent to the right page, whose bounds
            // check then ignores them.
            if (mx<=leftPageX+leftPageW) handleTextClick(mx,my,true);
            else                         handleTextClick(mx,my,false);
        }
        return super.method_25402(mx_,my_,button);
    }

    @Override
    public boolean method_25403(double mx_, double my_, int button, double dX, double dY) {
        if (resizing&&button==0) {
            int dx=(int)mx_-resizeStartX;
            V2ContentBlock b = getBlock(resizingBlockId,resizingLeft);
            if (b!=null) {
                int pw = resizingLeft ? leftPageW : rightPageW;
                float ratio = resizeStartRatio + (float)dx/pw;
                ratio = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, ratio));
                b.setWidthRatio(ratio); needsRerender=true;
            }
            return true;
        }
        if (dragging&&button==0) {
            V2ContentBlock b = getBlock(draggingBlockId,draggingLeft);
            if (b!=null) {
                b.setOffsetX(dragStartOffsetX+((int)mx_-dragStartMouseX));
                b.setOffsetY(dragStartOffsetY+((int)my_-dragStartMouseY));
                // Проверяем, перешла ли мышь через центр книги
                int bookCX = (leftPageX + leftPageW + rightPageX) / 2;
                boolean centerOnRight = (int)mx_ > bookCX;
                boolean centerOnLeft  = (int)mx_ < bookCX;
                // The cursor crossing the spine only starts an attempt. The move itself happens
                // when the image center has crossed too. If the block is now on the other side,
                // the drag start is reset to the current point so later deltas are measured there.
                if ((draggingLeft && centerOnRight) || (!draggingLeft && centerOnLeft)) {
                    // Пытаемся переместить; если получилось — обновляем ссылку и координаты захвата
                    tryMoveImageBetweenPages();
                    V2ContentBlock moved = getBlock(draggingBlockId, !draggingLeft);
                    if (moved != null) {
                        draggingLeft = !draggingLeft;
                        dragStartOffsetX = moved.getOffsetX();
                        dragStartOffsetY = moved.getOffsetY();
                        dragStartMouseX  = (int)mx_;
                        dragStartMouseY  = (int)my_;
                    }
                } else {
                    // Ограничиваем картинку пределами текущей страницы
                    clampImageOffset(b, draggingLeft);
                }
                needsRerender=true;
            }
            return true;
        }
        return super.method_25403(mx_,my_,button,dX,dY);
    }

    /**
     * Rebuilds the image size exactly as renderPageBlocks does. The base Y comes from last frame's
     * rectangle minus the current offset, or the page top if the image was not drawn. The image
     * may stick out past each edge by half its size: for an 80 px image on the left page, X stays
     * between cx-24 and cx+137.
     */
    private void clampImageOffset(V2ContentBlock b, boolean isLeft) {
        int pageX = isLeft ? leftPageX  : rightPageX;
        int pageW = isLeft ? leftPageW  : rightPageW;
        int maxH  = (int)(pageH * MAX_IMAGE_HEIGHT_RATIO);
        float wr  = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, b.getWidthRatio() > 0 ? b.getWidthRatio() : 0.5f));
        int imgW  = (int)(pageW * wr);
        float aspect = b.getAspectRatio() > 0 ? b.getAspectRatio() : 0.75f;
        int imgH  = Math.min((int)(imgW * aspect), maxH);
        // Базовая X (без offsetX)
        int baseX = getImageX(isLeft, b, pageX, pageW, imgW);
        // Базовая Y — ищем из renderedImages текущего кадра
        int baseY = pageTopY;
        for (RenderedImageInfo ri : renderedImages)
            if (ri.blockId.equals(b.getBlockId())) { baseY = ri.y - (int)b.getOffsetY(); break; }
        // Границы: картинка может выходить за край страницы не больше чем на половину своего размера
        int actualX = baseX + (int)b.getOffsetX();
        int actualY = baseY + (int)b.getOffsetY();
        int minX = pageX - imgW / 2,    maxX = pageX + pageW - imgW / 2;
        int minY = pageTopY - imgH / 2, maxY = pageBottomY - imgH / 2;
        int clampedX = Math.max(minX, Math.min(maxX, actualX));
        int clampedY = Math.max(minY, Math.min(maxY, actualY));
        b.setOffsetX(clampedX - baseX);
        b.setOffsetY(clampedY - baseY);
    }

    /**
     * Moves the dragged block to the other side when its center has crossed the spine, keeping its
     * left edge where it is on screen. Example: a centered 80 px left-page image starts at cx+56;
     * with offset 150 it is at cx+206. On the right page it is (int)(150*0.5) = 75 px wide,
     * centered at cx+229, so the new offset is -23. The width follows the new page's width, and
     * the Y offset is kept.
     */
    private void tryMoveImageBetweenPages() {
        if (draggingBlockId == null) return;
        V2SpreadData sd = spreads.get(currentSpread);
        if (sd == null) return;
        V2ContentBlock b = getBlock(draggingBlockId, draggingLeft);
        if (b == null) return;
        // Вычисляем текущую экранную позицию картинки
        int srcPageX = draggingLeft ? leftPageX  : rightPageX;
        int srcPageW = draggingLeft ? leftPageW  : rightPageW;
        float wr = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, b.getWidthRatio() > 0 ? b.getWidthRatio() : 0.5f));
        int imgW = (int)(srcPageW * wr);
        int px = getImageX(draggingLeft, b, srcPageX, srcPageW, imgW);
        int imgCenterX = px + (int)b.getOffsetX() + imgW / 2;
        int bookCenterX = (leftPageX + leftPageW + rightPageX) / 2;

        // Если центр картинки дальше центра книги — переносим
        boolean needMoveToRight = draggingLeft  && imgCenterX > bookCenterX;
        boolean needMoveToLeft  = !draggingLeft && imgCenterX < bookCenterX;
        if (!needMoveToRight && !needMoveToLeft) return;

        List<V2ContentBlock> srcList = draggingLeft ? sd.getLeftBlocks() : sd.getRightBlocks();
        List<V2ContentBlock> dstList = draggingLeft ? sd.getRightBlocks(): sd.getLeftBlocks();
        srcList.remove(b);
        // Корректируем offsetX для новой страницы:
        // координата в src-пространстве: px_src + offsetX_old
        // координата в dst-пространстве: px_dst + offsetX_new
        // Хотим, чтобы физическое положение не двигалось (курсор под картинкой)
        int dstPageX = draggingLeft ? rightPageX : leftPageX;
        int dstPageW = draggingLeft ? rightPageW : leftPageW;
        int dstImgW  = (int)(dstPageW * wr);
        int dstPx    = getImageX(!draggingLeft, b, dstPageX, dstPageW, dstImgW);
        // Текущее абсолютное X картинки = px + offsetX
        int currentAbsX = px + (int)b.getOffsetX();
        // Новый offsetX = currentAbsX - dstPx
        b.setOffsetX((float)(currentAbsX - dstPx));
        // Добавляем в конец списка (максимальный orderIndex + 1)
        int maxOrder = 0;
        // An empty destination gives order 0; otherwise one past the largest index, so the block
        // sorts last.
        for (V2ContentBlock db : dstList) maxOrder = Math.max(maxOrder, db.getOrderIndex() + 1);
        b.setOrderIndex(maxOrder);
        dstList.add(b);
        // Ограничиваем позицию на новой странице
        clampImageOffset(b, !draggingLeft);
        needsRerender = true;
    }

    @Override
    public boolean method_25406(double mx_, double my_, int button) {
        if (resizing&&button==0) { resizing=false; return true; }
        if (dragging&&button==0) { dragging=false; return true; }
        return super.method_25406(mx_,my_,button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode==GLFW.GLFW_KEY_ESCAPE) {
            if (showingTutorial) { showingTutorial=false; return true; }
            if (showContextMenu) { showContextMenu=false; return true; }
            if (showDropChoice)  { showDropChoice=false; pendingImage=null; pendingBase64=null; return true; }
            method_25419(); return true;
        }
        if (canEdit&&textEditing) {
            V2ContentBlock blk = getEditingBlock(editingLeft);
            if (blk!=null&&blk.isText()) {
                String t = blk.getContent()!=null ? blk.getContent() : "";
                switch (keyCode) {
                    case GLFW.GLFW_KEY_BACKSPACE -> { if (cursorPos>0) { blk.setContent(t.substring(0,cursorPos-1)+t.substring(cursorPos)); cursorPos--; needsRerender=true; } return true; }
                    case GLFW.GLFW_KEY_DELETE    -> { if (cursorPos<t.length()) { blk.setContent(t.substring(0,cursorPos)+t.substring(cursorPos+1)); needsRerender=true; } return true; }
                    case GLFW.GLFW_KEY_LEFT      -> { if (cursorPos>0) { cursorPos--; needsRerender=true; } return true; }
                    case GLFW.GLFW_KEY_RIGHT     -> { if (cursorPos<t.length()) { cursorPos++; needsRerender=true; } return true; }
                    case GLFW.GLFW_KEY_HOME      -> { cursorPos=0; needsRerender=true; return true; }
                    case GLFW.GLFW_KEY_END       -> { cursorPos=t.length(); needsRerender=true; return true; }
                    case GLFW.GLFW_KEY_ENTER -> {
                        blk.setContent(t.substring(0,cursorPos)+"\n"+t.substring(cursorPos));
                        cursorPos++;
                        needsRerender=true;
                        return true;
                    }
                }
            }
        }
        return super.method_25404(keyCode,scanCode,modifiers);
    }

    /**
     * Typed characters are inserted at the cursor. Once the content reaches 10000 chars input is
     * still consumed but ignored.
     */
    @Override public boolean method_25400(char chr, int mod) {
        if (!canEdit||!textEditing) return super.method_25400(chr,mod);
        V2ContentBlock blk = getEditingBlock(editingLeft);
        if (blk==null||!blk.isText()) return super.method_25400(chr,mod);
        String t = blk.getContent()!=null ? blk.getContent() : "";
        if (t.length()>=MAX_TEXT_LENGTH) return true;
        blk.setContent(t.substring(0,cursorPos)+chr+t.substring(cursorPos));
        cursorPos++; needsRerender=true; return true;
    }

    // Hit-testing
    private RenderedImageInfo findImageAt(int mx, int my) {
        for (RenderedImageInfo ri : renderedImages)
            if (mx>=ri.x&&mx<=ri.x+ri.w&&my>=ri.y&&my<=ri.y+ri.h) return ri;
        return null;
    }
    private static class ToolbarHit { String blockId; boolean isLeft; int btnIndex; ToolbarHit(String b,boolean l,int i){blockId=b;isLeft=l;btnIndex=i;} }
    /**
     * Rebuilds the toolbar geometry from drawImageToolbar and returns the image's block, side and
     * button index.
     */
    private ToolbarHit findToolbarHit(int mx, int my) {
        int totalW = TB_LABELS.length*TB_BTN_W+(TB_LABELS.length-1)*TB_GAP;
        for (RenderedImageInfo ri : renderedImages) {
            int tx=ri.x+(ri.w-totalW)/2, ty=ri.y+ri.h+2;
            if (my<ty||my>ty+TB_BTN_H) continue;
            for (int i=0;i<TB_LABELS.length;i++) { int bx=tx+i*(TB_BTN_W+TB_GAP); if (mx>=bx&&mx<=bx+TB_BTN_W) return new ToolbarHit(ri.blockId,ri.isLeft,i); }
        }
        return null;
    }
    private void applyToolbarAction(ToolbarHit hit) { applyBlockAction(hit.blockId,hit.isLeft,hit.btnIndex); }
    /**
     * Delete removes every block with the id and keeps editingBlockIdx pointing at the same block:
     * deleting that block ends editing, and deleting an earlier one shifts the index down by one.
     * The layout actions change only the first block with the id.
     */
    private void applyBlockAction(String blockId, boolean isLeft, int action) {
        V2SpreadData sd = spreads.get(currentSpread); if (sd==null) return;
        List<V2ContentBlock> list = isLeft ? sd.getLeftBlocks() : sd.getRightBlocks();
        if (action==3) {
            // Определяем, является ли удаляемый блок тем, который сейчас редактируется
            if (textEditing && editingLeft == isLeft) {
                // Найти позицию в пределах списка
                int delIdx = -1;
                for (int i=0; i<list.size(); i++) {
                    if (list.get(i).getBlockId().equals(blockId)) { delIdx = i; break; }
                }
                if (delIdx >= 0) {
                    if (delIdx == editingBlockIdx) {
                        // Редактируемый блок удаляется — сбрасываем курсор
                        textEditing = false;
                    } else if (delIdx < editingBlockIdx) {
                        // Синхронная корректировка индекса при удалении блоков до него
                        editingBlockIdx = editingBlockIdx - 1;
                    }
                    // если delIdx > editingBlockIdx — индекс не меняется
                }
            }
            list.removeIf(b->b.getBlockId().equals(blockId));
        } else {
            V2ContentBlock.LayoutMode lm = switch (action) { case 0->V2ContentBlock.LayoutMode.BLOCK; case 1->V2ContentBlock.LayoutMode.FLOAT_LEFT; case 2->V2ContentBlock.LayoutMode.FLOAT_RIGHT; default->null; };
            if (lm!=null) for (V2ContentBlock b : list) if (b.getBlockId().equals(blockId)) { b.setLayout(lm); break; }
        }
        needsRerender=true;
    }

    private static class ResizeHit { String blockId; boolean isLeft; int corner; ResizeHit(String b,boolean l,int c){blockId=b;isLeft=l;corner=c;} }
    /**
     * The corners are checked in the order top-left, top-right, bottom-left, bottom-right, giving
     * corner codes 0 to 3. The mouse press tests them before the image body, so a press on a
     * corner resizes instead of dragging.
     */
    private ResizeHit findResizeCorner(int mx, int my) {
        int s=8;
        for (RenderedImageInfo ri : renderedImages) {
            int[] cx={ri.x,ri.x+ri.w-s,ri.x,ri.x+ri.w-s}, cy={ri.y,ri.y,ri.y+ri.h-s,ri.y+ri.h-s};
            for (int i=0;i<4;i++) if (mx>=cx[i]&&mx<=cx[i]+s&&my>=cy[i]&&my<=cy[i]+s) return new ResizeHit(ri.blockId,ri.isLeft,i);
        }
        return null;
    }

    /**
     * Looks for the recorded line whose 11 px band contains the click, or else the line nearest to
     * the click. The X position picks the nearer character boundary. If no text line matches, the
     * first empty text block on that side is reused, or a new full-width text block is added at
     * the end.
     */
    private void handleTextClick(int mx, int my, boolean isLeft) {
        int pageX = isLeft ? leftPageX : rightPageX;
        int pageW = isLeft ? leftPageW : rightPageW;
        if (mx < pageX || mx > pageX + pageW) return;
        if (my < pageTopY || my > pageBottomY) return;

        V2SpreadData sd = spreads.get(currentSpread); if (sd==null) return;
        List<V2ContentBlock> list = isLeft ? sd.getLeftBlocks() : sd.getRightBlocks();
        int lineH = 11;

        RenderedTextLine best = null; int bestDist = Integer.MAX_VALUE;
        for (RenderedTextLine rtl : renderedTextLines) {
            if (rtl.isLeft!=isLeft) continue;
            if (my>=rtl.y&&my<rtl.y+lineH) { best=rtl; bestDist=0; break; }
            int d = Math.min(Math.abs(my-rtl.y), Math.abs(my-(rtl.y+lineH)));
            if (d < bestDist) { bestDist=d; best=rtl; }
        }
        if (best!=null&&best.blockIdx>=0&&best.blockIdx<list.size()) {
            V2ContentBlock b = list.get(best.blockIdx);
            if (b.isText()) {
                String content = b.getContent()!=null ? b.getContent() : "";
                int charOff=0;
                // The offsets are clamped because the content may have changed since the frame
                // that recorded the line.
                int safeOffset = Math.min(best.charOffset, content.length());
                int safeEnd = Math.min(best.charOffset + best.charLen, content.length());
                String lineText = content.substring(safeOffset, safeEnd);
                float relX = mx - best.x;
                for (int i=0;i<=lineText.length();i++) {
                    float w = field_22793.method_1727(lineText.substring(0,i));
                    // Picks whichever boundary is closer. If "ab" is 12 px and "abc" 18 px, a
                    // click at 13 px is 1 px from boundary 2 and 5 px from boundary 3, so the
                    // cursor lands at 2.
                    if (w>=relX) { if (i>0) { float pw=field_22793.method_1727(lineText.substring(0,i-1)); charOff = (relX-pw < w-relX) ? i-1 : i; } break; }
                    charOff=i;
                }
                textEditing=true; editingLeft=isLeft; editingBlockIdx=best.blockIdx; cursorPos=Math.min(safeOffset+charOff, content.length()); needsRerender=true; return;
            }
        }
        for (int i=0;i<list.size();i++) {
            V2ContentBlock b = list.get(i);
            if (b.isText()&&(b.getContent()==null||b.getContent().isEmpty())) {
                textEditing=true; editingLeft=isLeft; editingBlockIdx=i; cursorPos=0; needsRerender=true; return;
            }
        }
        V2ContentBlock nb = new V2ContentBlock(); nb.setBlockId(UUID.randomUUID().toString());
        nb.setType(V2ContentBlock.BlockType.TEXT); nb.setContent(""); nb.setLayout(V2ContentBlock.LayoutMode.BLOCK);
        nb.setWidthRatio(1.0f); nb.setAspectRatio(0); nb.setOrderIndex(list.size());
        list.add(nb); textEditing=true; editingLeft=isLeft; editingBlockIdx=list.size()-1; cursorPos=0; needsRerender=true;
    }

    /**
     * Searches only the given side of the current spread and returns the first block with the id,
     * or null.
     */
    private V2ContentBlock getBlock(String blockId, boolean isLeft) {
        V2SpreadData sd = spreads.get(currentSpread); if (sd==null) return null;
        List<V2ContentBlock> list = isLeft ? sd.getLeftBlocks() : sd.getRightBlocks();
        for (V2ContentBlock b : list) if (b.getBlockId().equals(blockId)) return b;
        return null;
    }

    @Override public boolean method_25421() { return false; }
}
