/*
 * Shows a two-page book of text and image blocks from an S2C_BookDataV2 packet. When the player
 * may edit and the book is unlocked, the player can type, drop PNG/JPG files, and move, resize,
 * re-flow or delete images. Init places the pages and buttons and hooks the packet handlers and
 * the window drop callback. Each frame, renderPageBlocks lays images out, wraps text around them,
 * and records the drawn images and lines; the mouse and key handlers hit-test those records to
 * edit blocks in spreads. Image bytes become textures on the client task queue and are shared
 * between screen instances through two static LRU caches.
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

public class CustomBookV2Screen extends class_437 {

    /**
     * Book background and second layer; method_25426 replaces each, once, with a copy resized to
     * BOOK_WIDTH by BOOK_HEIGHT and stores it in the matching _NEAREST field.
     */
    private static final class_2960 BOOK_TEXTURE = class_2960.method_60655("votivecustombook", "textures/gui/book.png");
    private static final class_2960 BOOK_LAYER_2 = class_2960.method_60655("votivecustombook", "textures/gui/book_sloi_2.png");

    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 512;
    /**
     * The book is drawn at 70% of the 512-pixel source: (int)(512 * 0.7) = (int)358.4 = 358 GUI
     * pixels on each side.
     */
    private static final float GUI_SCALE = 0.7f;

    private static final int BOOK_WIDTH = (int)(TEXTURE_WIDTH * GUI_SCALE);
    private static final int BOOK_HEIGHT = (int)(TEXTURE_HEIGHT * GUI_SCALE);

    private static final int PAGE_TOP_MARGIN = 87;
    private static final int PAGE_BOTTOM_MARGIN = 87;
    private static final int LEFT_PAGE_RIGHT = 254;
    private static final int RIGHT_PAGE_LEFT = 258;
    private static final int LEFT_TEXT_X = 24;
    private static final int LEFT_TEXT_Y = 105;
    private static final int RIGHT_TEXT_X = 275;
    private static final int RIGHT_TEXT_Y = 135;
    private static final int TEXT_LINE_SPACING = 16;

    /**
     * Page rectangles in screen coordinates, set by recalcPageBounds on each init. Layout,
     * scissoring, drag limits and click tests all use them.
     */
    private int leftPageX, leftPageW, rightPageX, rightPageW;
    private int pageTopY, pageBottomY, pageH;

    /**
     * Spread indices run from 0 to MAX_PAGES - 1, so nextSpread stops at 49; the number drawn at
     * the bottom is currentSpread + 1.
     */
    private static final int MAX_PAGES = 50;
    /**
     * Counted per page side in insertImageOnSide, over image blocks only.
     */
    private static final int MAX_IMAGES_PER_PAGE = 3;
    /**
     * Width ratios are fractions of the page width and are clamped to 0.25..1 wherever a size is
     * computed or resized.
     */
    private static final float MIN_WIDTH_RATIO = 0.25f;
    private static final float MAX_WIDTH_RATIO = 1.0f;
    /**
     * Image height is capped at 80% of page height. With the 238-pixel page this is (int)190.4 =
     * 190 pixels, whatever the aspect ratio.
     */
    private static final float MAX_IMAGE_HEIGHT_RATIO = 0.80f;
    /**
     * Checked only when a typed character is inserted; once a block's content reaches 10000
     * characters, further characters are swallowed.
     */
    private static final int MAX_TEXT_LENGTH = 10000;

    private static final int MAX_CACHE_SIZE = 50;
    /**
     * Static map from a key of book id plus "_v2_" plus block id to a registered texture id,
     * shared by every instance so a reopened book can reuse its textures. The third constructor
     * argument makes the LinkedHashMap access-ordered: each get moves an entry to the newest end.
     * removeEldestEntry runs after each insertion of a new key and drops the least recently used
     * entry once there are more than 50.
     */
    private static final Map<String, class_2960> GLOBAL_TEXTURE_CACHE = Collections.synchronizedMap(
        new LinkedHashMap<String, class_2960>(MAX_CACHE_SIZE, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
                if (size() > MAX_CACHE_SIZE) {
                    class_2960 evictedId = eldest.getValue();
                    String evictedKey = eldest.getKey();
                    // The texture release is queued with execute instead of done here, because
                    // this callback runs inside put while the synchronized wrapper holds its lock;
                    // the queued task re-reads the map when it runs.
                    class_310.method_1551().execute(() -> {
                        try {
                            // The texture is kept if, by the time the task runs, the same key maps
                            // to the same id again. Ids come only from book id and block id, so
                            // loadBlockImageFromBase64 re-registers a reloaded block under the id
                            // that was just evicted.
                            class_2960 current = GLOBAL_TEXTURE_CACHE.get(evictedKey);
                            // текстуру, которую показывает открытая книга, освобождает её закрытие
                            if ((current == null || !current.equals(evictedId))
                                    && !(class_310.method_1551().field_1755 instanceof CustomBookV2Screen open && open.blockTextures.containsValue(evictedId))) {
                                class_310.method_1551().method_1531().method_4615(evictedId);
                            }
                        } catch (Exception ignored) {}
                    });
                    // Evicting a texture also drops the image under the same key, because
                    // tryLoadFromCache only uses a key when both maps hold it.
                    GLOBAL_IMAGE_CACHE.remove(evictedKey);
                    return true;
                }
                return false;
            }
        }
    );
    /**
     * Decoded images under the same keys as GLOBAL_TEXTURE_CACHE, with the same access-ordered
     * limit of 50; an evicted image is flushed before its entry is dropped.
     */
    private static final Map<String, BufferedImage> GLOBAL_IMAGE_CACHE = Collections.synchronizedMap(
        new LinkedHashMap<String, BufferedImage>(MAX_CACHE_SIZE, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                if (size() > MAX_CACHE_SIZE) { eldest.getValue().flush(); return true; }
                return false;
            }
        }
    );

    private final S2C_BookDataV2 bookData;
    private boolean canEdit;
    /**
     * Spread number to spread. Every entry holds new lists built by copySpread or nextSpread, and
     * all edits, saves and hit tests go through this map.
     */
    private final Map<Integer, V2SpreadData> spreads = new LinkedHashMap<>();
    private int currentSpread = 0;
    /**
     * Block id to texture id, for this screen only. It is filled from the global cache, from
     * registered packet images, and from the temporary textures of dropped images.
     */
    private final Map<String, class_2960> blockTextures = new HashMap<>();
    /**
     * Block id to decoded image, used for the source size when drawing. loadBlockImageFromBase64
     * writes it directly, outside its queued client task, which is why it is a concurrent map.
     */
    private final Map<String, BufferedImage> blockImages = new ConcurrentHashMap<>();

    private boolean textEditing = false;
    private boolean editingLeft = true;
    /**
     * Index into the unsorted block list of the editing side, not into the sorted render order;
     * moving or deleting an earlier block must shift it.
     */
    private int editingBlockIdx = 0;
    /**
     * Character index into that block's raw content, counting format prefixes and newline
     * characters.
     */
    private int cursorPos = 0;

    private boolean resizing = false;
    private String resizingBlockId = null;
    private boolean resizingLeft = true;
    private int resizeCorner = 0; // 0=TL, 1=TR, 2=BL, 3=BR
    /**
     * Width ratio and mouse x are captured on press. Each drag event recomputes the ratio from
     * these rather than accumulating deltas.
     */
    private float resizeStartRatio = 0;
    private int resizeStartX = 0;

    private boolean dragging = false;
    private String draggingBlockId = null;
    private boolean draggingLeft = true;
    private int dragStartMouseX = 0;
    private int dragStartMouseY = 0;
    /**
     * Block offsets captured on press. The drag adds the total mouse movement since the press, and
     * the start values are re-captured when the image changes page.
     */
    private float dragStartOffsetX = 0;
    private float dragStartOffsetY = 0;

    private boolean showContextMenu = false;
    private int contextMenuX;
    private int contextMenuY;
    private String contextMenuBlockId = null;
    private boolean contextMenuLeft = true;
    private int hoveredMenuItem = -1;
    /**
     * Item order matches the action codes of applyBlockAction: 0 block, 1 float left, 2 float
     * right, 3 delete.
     */
    private static final String[] MENU_LABELS = {
        "Блок", "Float Лево", "Float Право", "Удалить"
    };
    private static final int TB_BTN_W = 14;
    private static final int TB_BTN_H = 12;
    private static final int TB_GAP = 2;
    /**
     * Toolbar labels follow the same action codes; four 14-pixel buttons with 2-pixel gaps make a
     * 62-pixel bar.
     */
    private static final String[] TB_LABELS = {"B", "L", "R", "X"};

    private boolean showDropChoice = false;
    /**
     * A dropped file waits here until a side is chosen: the decoded image for the preview texture,
     * and the original bytes as base64 for upload. hoveredDropChoice is -1 for none, 0 for left
     * and 1 for right.
     */
    private BufferedImage pendingImage = null;
    private String pendingBase64 = null;
    private int hoveredDropChoice = -1;
    // Обработчик drag & drop, стоявший до экрана (игровой): возвращается при закрытии
    private GLFWDropCallback gameDropCallback = null;
    /**
     * True while this screen's own drop callback is installed. It tells setupDragAndDrop whether
     * the callback it replaces is the one to restore on close or its own to free.
     */
    private boolean dropCallbackSet = false;

    private int prevArrowX, prevArrowY, nextArrowX, nextArrowY;
    private boolean isPrevHovered, isNextHovered;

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
    /**
     * When true, lines starting with ### or ||| are styled and & shows as § on screen. The stored
     * content and all character offsets still include the prefixes.
     */
    private boolean formatMode = true;

    private int helpButtonX, helpButtonY;
    private static final int HELP_BUTTON_SIZE = 16;
    private boolean isHelpButtonHovered;
    private boolean showingTutorial = false;

    private String tempMessage = null;
    private long tempMessageTime = 0;
    /**
     * Milliseconds that a showMessage text stays visible.
     */
    private static final long MESSAGE_DURATION = 3000;

    /**
     * Set by every edit and by texture loads. It forces the sorted block lists to be rebuilt on
     * the next frame and is cleared at the end of each render.
     */
    private boolean needsRerender = true;

    /**
     * Copies of the current spread's side lists, sorted by orderIndex. They are rebuilt only when
     * needsRerender is set or the spread changes.
     */
    private List<V2ContentBlock> cachedLeftSorted = Collections.emptyList();
    private List<V2ContentBlock> cachedRightSorted = Collections.emptyList();
    private int cachedSpreadNum = -1;

    /**
     * Block id of the dropped image being uploaded; cleared when any upload result arrives.
     */
    private String pendingUploadBlockId = null;

    /**
     * Rebuilt by every renderPageBlocks call; the mouse handlers test against what the last frame
     * drew.
     */
    private final List<RenderedImageInfo> renderedImages = new ArrayList<>();
    private final List<RenderedTextLine> renderedTextLines = new ArrayList<>();

    /**
     * Shared by all instances and filled on the first init only. On a load failure they hold the
     * source id, so later inits do not retry.
     */
    private static class_2960 BOOK_TEXTURE_NEAREST = null;
    private static class_2960 BOOK_LAYER_2_NEAREST = null;

    /**
     * Copies every spread into the local map so that adding and removing blocks changes new lists;
     * the block objects themselves are shared with bookData. Editing needs both the edit
     * permission and an unlocked book.
     */
    public CustomBookV2Screen(S2C_BookDataV2 bookData) {
        super(class_2561.method_43470("Книга V2"));
        this.bookData = bookData;
        this.canEdit = bookData.isCanEdit() && !bookData.isLocked();
        if (bookData.getSpreads() != null) {
            for (V2SpreadData s : bookData.getSpreads()) {
                spreads.put(s.getSpreadNum(), copySpread(s));
            }
        }
        // Spread 0 is created if the packet had none, so the first frame always has a spread to
        // draw.
        spreads.computeIfAbsent(0, k -> new V2SpreadData(0, new ArrayList<>(), new ArrayList<>()));
        int last = bookData.getLastSpread();
        // The last-read spread is restored only when it is above 0 and present; otherwise the book
        // opens at spread 0.
        if (last > 0 && spreads.containsKey(last)) this.currentSpread = last;
    }

    /**
     * List order and contents are copied, but the blocks are not cloned; null lists become empty
     * ones.
     */
    private V2SpreadData copySpread(V2SpreadData src) {
        List<V2ContentBlock> left = new ArrayList<>();
        List<V2ContentBlock> right = new ArrayList<>();
        if (src.getLeftBlocks() != null) left.addAll(src.getLeftBlocks());
        if (src.getRightBlocks() != null) right.addAll(src.getRightBlocks());
        return new V2SpreadData(src.getSpreadNum(), left, right);
    }

    // ================================================================
    // NEAREST FILTER -- читаем static PNG через ImageIO, накладываем
    // NEAREST фильтр, регистрируем как NativeImageBackedTexture.
    // ================================================================
    private static void applyNearestFilter(class_2960 id) {
        // Looks up the texture already registered under the id and, if there is one, applies
        // method_4527(false, false), the same call used on the textures this screen registers.
        class_1060 tm = class_310.method_1551().method_1531();
        class_1044 tex = tm.method_4619(id);
        if (tex != null) tex.method_4527(false, false); // false=NEAREST
    }

    /**
     * Загрузить static PNG через ImageIO, создать NativeImageBackedTexture
     * с NEAREST фильтром, зарегистрировать в TextureManager.
     * При ошибке или отсутствии ресурса возвращается исходный идентификатор.
     */
    private static class_2960 loadStaticAsNearest(class_2960 source, String dynamicName, int targetW, int targetH) {
        class_310 mc = class_310.method_1551();
        try {
            // Reads the PNG through the resource manager. A missing resource returns the source id
            // unchanged, so callers still have something to draw.
            Optional<class_3298> resOpt = mc.method_1478().method_14486(source);
            if (resOpt.isEmpty()) return source;

            try (InputStream in = resOpt.get().method_14482()) {
                BufferedImage src = ImageIO.read(in);
                // ImageIO returns null for data it cannot decode; that case also falls back to the
                // source id.
                if (src == null) return source;

                // Ресайз через Graphics2D
                BufferedImage scaled = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
                // Resizes on the CPU with bilinear interpolation to the on-screen book size (512
                // to 358 pixels here), so the registered copy is later drawn at one texel per GUI
                // pixel.
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, targetW, targetH, null);
                g.dispose();

                // BufferedImage ARGB(AWT) -> NativeImage с конвертацией
                // AWT ARGB: 0xAARRGGBB -> MC NativeImage ABGR: 0xAABBGGRR
                int w = scaled.getWidth(), h = scaled.getHeight();
                class_1011 ni = new class_1011(w, h, false);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = scaled.getRGB(x, y);
                        // Swaps red and blue while keeping alpha and green: 0xFF112233 becomes
                        // 0xFF002200 | 0x11 | 0x330000 = 0xFF332211. The masks keep the sign
                        // extension of >> out of the result.
                        int abgr = (argb & 0xFF00FF00)
                                 | ((argb >> 16) & 0xFF)
                                 | ((argb & 0xFF) << 16);
                        ni.method_4305(x, y, abgr);
                    }
                }

                // Регистрируем с NEAREST
                class_1043 tex = new class_1043(ni);
                tex.method_4527(false, false);

                // Registers under a fixed name in this mod's namespace. Only the first init
                // reaches this, through the null check in method_25426.
                class_2960 dynId = class_2960.method_60655("votivecustombook", dynamicName);
                mc.method_1531().method_4616(dynId, tex);

                DaldelinCustomBookMod.LOGGER.info("Loaded NEAREST static texture {} -> {} (resized {}x{} -> {}x{})",
                    source, dynId, src.getWidth(), src.getHeight(), targetW, targetH);
                return dynId;
            }
        } catch (Exception e) {
            // Any failure is logged and the source id returned, so the book still renders with the
            // original texture.
            DaldelinCustomBookMod.LOGGER.error("Failed to load NEAREST texture for {}: {}", source, e.getMessage());
            return source;
        }
    }

    /**
     * Рендер текстуры через RenderSystem напрямую с GL_NEAREST.
     * Обходит SpriteAtlas и DrawContext.drawTexture() полностью.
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

        // Binds the texture, then sets min and mag filters to GL_NEAREST and base and max mip
        // level to 0 on the texture object itself, so the setting stays on that texture after this
        // draw. A texture that is not registered, or has a negative id, keeps its current filters.
        RenderSystem.setShaderTexture(0, texture);

        // Получить GL texture ID и выставить NEAREST без мипмапов
        class_1060 tm = class_310.method_1551().method_1531();
        class_1044 tex = tm.method_4619(texture);
        if (tex != null && tex.method_4624() >= 0) {
            RenderSystem.bindTexture(tex.method_4624());
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        }

        // Turns pixel coordinates into 0..1 texture coordinates: u1 = 179 on a 358-wide texture
        // gives 0.5.
        float fu0 = u0 / textureWidth, fv0 = v0 / textureHeight;
        float fu1 = u1 / textureWidth, fv1 = v1 / textureHeight;
        Matrix4f m = context.method_51448().method_23760().method_23761();

        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        // Four corners in the order top-left, bottom-left, bottom-right, top-right, each
        // transformed by the current pose matrix taken from the context.
        buf.method_22918(m, x,     y,     0).method_22913(fu0, fv0);
        buf.method_22918(m, x,     y + h, 0).method_22913(fu0, fv1);
        buf.method_22918(m, x + w, y + h, 0).method_22913(fu1, fv1);
        buf.method_22918(m, x + w, y,     0).method_22913(fu1, fv0);
        class_286.method_43433(buf.method_60800());
    }

    /**
     * Can run more than once for one instance, so every step tolerates repeats. Page bounds and
     * button positions are recomputed, the static textures load only once, the handlers are
     * re-registered, and setupDragAndDrop frees its own earlier callback. The text cursor is
     * reset, which ends any edit in progress.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        recalcPageBounds();

        // Загрузить static текстуры как NEAREST (через ImageIO)
        // Ресайз статики до BOOK_WIDTH x BOOK_HEIGHT чтобы NEAREST масштабировал чисто
        if (BOOK_TEXTURE_NEAREST == null) {
            BOOK_TEXTURE_NEAREST = loadStaticAsNearest(BOOK_TEXTURE, "v2_book_nearest", BOOK_WIDTH, BOOK_HEIGHT);
            BOOK_LAYER_2_NEAREST = loadStaticAsNearest(BOOK_LAYER_2, "v2_book_sloi_2_nearest", BOOK_WIDTH, BOOK_HEIGHT);
        }

        // Example with a 400 by 400 GUI: centerX = centerY = (400 - 358) / 2 = 21 and the
        // navigation row y = 21 + 358 - 60 - 21 = 298. The previous arrow x = 21 + 14 + 233 = 268,
        // and the next arrow x = 21 + 358 - 21 - 55 = 303.
        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        int baseNavY = centerY + BOOK_HEIGHT - 60 + NAVIGATION_Y_OFFSET;
        prevArrowX = centerX + 14 + PREV_ARROW_X_OFFSET;
        prevArrowY = baseNavY;
        nextArrowX = centerX + BOOK_WIDTH - 21 + NEXT_ARROW_X_OFFSET;
        nextArrowY = baseNavY;

        // The three buttons sit in a row whose top is 20 pixels above the page top, so their
        // 16-pixel height ends 4 pixels above it. Lock is flush with the right page's right edge;
        // format and help each step 22 pixels (size plus 6) further left.
        int panelY = centerY + 60 - LOCK_BUTTON_SIZE - 4;
        lockButtonX = rightPageX + rightPageW - LOCK_BUTTON_SIZE;
        lockButtonY = panelY;

        formatButtonX = lockButtonX - LOCK_BUTTON_SIZE - 6;
        formatButtonY = panelY;

        helpButtonX = formatButtonX - LOCK_BUTTON_SIZE - 6;
        helpButtonY = panelY;

        setupPacketHandlers();
        // Drop handling is hooked only for an editable book; toggleLockV2 hooks it when the book
        // becomes unlocked.
        if (canEdit) setupDragAndDrop();
        resetTextCursor();
    }

    /**
     * With centerX 21: leftPageX is 37 with width 161, and rightPageX is 213 with width 358 - 192
     * - 16 = 150. Page height is always 358 - 120 = 238, from centerY + 60 to centerY + 298.
     */
    private void recalcPageBounds() {
        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        leftPageX = centerX + 16;
        leftPageW = (centerX + 177) - leftPageX;
        rightPageX = centerX + 192;
        rightPageW = (centerX + BOOK_WIDTH) - rightPageX - 16;
        pageTopY = centerY + 60;
        pageBottomY = centerY + BOOK_HEIGHT - 60;
        pageH = pageBottomY - pageTopY;
    }

    /**
     * Registers the image and upload handlers on the shared PacketManager, replacing any earlier
     * ones. Previews the manager cached before this screen existed are fed through the same
     * handler and then cleared, so they are not applied twice.
     */
    private void setupPacketHandlers() {
        PacketManager pm = DaldelinCustomBookMod.getInstance().getPacketManager();
        // Each image packet is decoded at once; the texture part is queued inside
        // loadBlockImageFromBase64.
        Consumer<S2C_ImageDataV2> imgHandler = packet -> {
            loadBlockImageFromBase64(packet.getBlockId(), packet.getBase64Chunk());
            needsRerender = true;
        };
        pm.setImageDataV2Handler(imgHandler);
        pm.setUploadResultV2Handler(packet -> handleUploadResult(packet));

        Map<String, S2C_ImageDataV2> cached = pm.getCachedV2Previews();
        if (!cached.isEmpty()) {
            DaldelinCustomBookMod.LOGGER.info("Applying " + cached.size() + " cached V2 previews");
            for (S2C_ImageDataV2 p : cached.values()) {
                imgHandler.accept(p);
            }
            pm.clearCachedV2Previews();
        }
    }

    /**
     * A failure shows the server message for three seconds. On success the message carries the
     * stored file name and aspect ratio. The block is searched for by id in every spread, since
     * the player may have turned pages after dropping the file.
     */
    private void handleUploadResult(S2C_UploadResultV2 result) {
        if (!result.isSuccess()) {
            showMessage("Ошибка загрузки: " + result.getMessage());
            pendingUploadBlockId = null;
        } else {
            // message содержит "filename|aspectRatio"
            String msg = result.getMessage();
            String blockId = result.getBlockId();
            if (msg != null && msg.contains("|")) {
                // Splitting with limit 2 cuts only at the first '|'. An unparsable or empty ratio,
                // as in "a.png|", leaves 0, which updateBlockContent treats as keeping the current
                // ratio. A message without '|' changes no block but still ends the pending upload.
                String[] parts = msg.split("\\|", 2);
                String realFileName = parts[0];
                float serverAspect = 0;
                try { serverAspect = Float.parseFloat(parts[1]); } catch (NumberFormatException ignored) {}

                for (V2SpreadData spread : spreads.values()) {
                    updateBlockContent(spread.getLeftBlocks(), blockId, realFileName, serverAspect);
                    updateBlockContent(spread.getRightBlocks(), blockId, realFileName, serverAspect);
                }
            }
            pendingUploadBlockId = null;
            needsRerender = true;
        }
    }

    /**
     * Updates only the first block with the id in one list; ratios of 0 or below are not applied.
     */
    private void updateBlockContent(List<V2ContentBlock> blocks, String blockId, String fileName, float serverAspect) {
        for (V2ContentBlock b : blocks) {
            if (b.getBlockId().equals(blockId)) {
                b.setContent(fileName);
                if (serverAspect > 0) b.setAspectRatio(serverAspect);
                break;
            }
        }
    }

    /**
     * glfwSetDropCallback returns the callback it replaced. Dropped paths are handled through
     * execute, so they run as queued client tasks rather than inside the GLFW callback itself.
     */
    private void setupDragAndDrop() {
        long window = class_310.method_1551().method_22683().method_4490();
        GLFWDropCallback previous = GLFW.glfwSetDropCallback(window, (win, count, names) -> {
            class_310.method_1551().execute(() -> {
                for (int i = 0; i < count; i++) handleDroppedFile(GLFWDropCallback.getName(names, i));
            });
        });
        // свой обработчик от прошлого init или разблокировки освобождаем, игровой запоминаем
        if (dropCallbackSet) {
            // free releases the native resources of the replaced LWJGL callback. The game's
            // callback is never freed here, because method_25419 puts it back.
            if (previous != null) previous.free();
        } else {
            gameDropCallback = previous;
            dropCallbackSet = true;
        }
    }

    /**
     * Accepts .png, .jpg and .jpeg in any letter case, up to 2 * 1024 * 1024 = 2097152 bytes,
     * checked from the file length before reading. The bytes are decoded once, to validate them
     * and for the local preview, and kept unchanged as base64 for upload. The side chooser then
     * opens; read or decode exceptions are only logged.
     */
    private void handleDroppedFile(String filePath) {
        // The drop callback stays installed after the book is locked, so permission is checked
        // again for each file.
        if (!canEdit) return;
        try {
            File file = new File(filePath);
            String name = file.getName().toLowerCase();
            if (!name.endsWith(".png") && !name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
                showMessage("Только PNG/JPG"); return;
            }
            if (file.length() > 2 * 1024 * 1024) {
                showMessage("Файл > 2 МБ"); return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) {
                pendingImage = img;
                pendingBase64 = Base64.getEncoder().encodeToString(bytes);
                showDropChoice = true;
                hoveredDropChoice = -1;
            } else showMessage("Неверный формат");
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Drop error: " + e.getMessage());
        }
    }

    /**
     * Sends the open spread for every player, so the book reopens there. Saving depends only on
     * the edit permission, so a locked book is still saved when the player has edit rights.
     * Textures whose key is still in GLOBAL_TEXTURE_CACHE are kept for the next opening; the rest
     * are released. The game's drop callback goes back in place, this screen's is freed, and the
     * packet handlers are detached before the parent close runs.
     */
    @Override
    public void method_25419() {
        DaldelinCustomBookMod.getInstance().getPacketManager()
            .sendSetPageV2(bookData.getBookId(), currentSpread);
        if (bookData.isCanEdit()) {
            saveBook();
        }

        for (var entry : blockTextures.entrySet()) {
            String cacheKey = bookData.getBookId() + "_v2_" + entry.getKey();
            if (!GLOBAL_TEXTURE_CACHE.containsKey(cacheKey)) {
                try { class_310.method_1551().method_1531().method_4615(entry.getValue()); }
                catch (Exception ignored) {}
            }
        }
        blockTextures.clear();
        blockImages.clear();

        long window = class_310.method_1551().method_22683().method_4490();
        if (dropCallbackSet) {
            GLFWDropCallback own = GLFW.glfwSetDropCallback(window, gameDropCallback);
            if (own != null) own.free();
            dropCallbackSet = false;
        }

        PacketManager pm = DaldelinCustomBookMod.getInstance().getPacketManager();
        pm.setBookDataV2Handler(null);
        pm.setInitResultV2Handler(null);
        pm.setImageDataV2Handler(null);
        pm.setUploadResultV2Handler(null);
        pm.clearPendingChunks();
        pm.clearCachedV2Previews();
        super.method_25419();
    }

    /**
     * Sends every spread in ascending spread number. sendSaveBookV2 returns false when it did not
     * send; the player then gets a chat line, with § codes, saying the book was not saved.
     */
    private void saveBook() {
        List<V2SpreadData> spreadList = new ArrayList<>(spreads.values());
        spreadList.sort(Comparator.comparingInt(V2SpreadData::getSpreadNum));
        // Если книга слишком большая — пакет не отправляется, предупреждаем
        boolean sent = DaldelinCustomBookMod.getInstance().getPacketManager()
            .sendSaveBookV2(bookData.getBookId(), spreadList);
        if (!sent) {
            // Показываем сообщение в чате
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(
                    class_2561.method_43470("§cКнига слишком большая — не сохранена. Сократите текст."), false);
            }
            DaldelinCustomBookMod.LOGGER.warn("V2 book NOT saved (too large), spreads: " + spreadList.size());
        } else {
            DaldelinCustomBookMod.LOGGER.info("V2 book saved, spreads: " + spreadList.size());
        }
    }

    /**
     * At spread 0 nothing happens. The cursor is reset so that no edit carries over to another
     * spread.
     */
    private void prevSpread() {
        if (currentSpread > 0) { commitTextEdits(); currentSpread--; resetTextCursor(); needsRerender = true; }
    }

    /**
     * Spreads are created empty on first visit, so paging forward adds entries that saveBook later
     * sends; the last allowed index is 49.
     */
    private void nextSpread() {
        if (currentSpread < MAX_PAGES - 1) {
            commitTextEdits();
            currentSpread++;
            spreads.computeIfAbsent(currentSpread, k -> new V2SpreadData(currentSpread, new ArrayList<>(), new ArrayList<>()));
            resetTextCursor();
            needsRerender = true;
        }
    }

    private void resetTextCursor() {
        textEditing = false; cursorPos = 0; editingBlockIdx = 0; editingLeft = true;
        showContextMenu = false;
    }
    /**
     * Only leaves edit mode; every keystroke has already been written into the block content.
     */
    private void commitTextEdits() { textEditing = false; }

    /**
     * Decodes the base64 image, stores it at once in blockImages, and queues texture creation with
     * execute. The cache key is bookId + "_v2_" + blockId. The texture path uses the book id and
     * the first 16 characters of the block id with dashes removed, so a block always reloads into
     * the same texture id. Errors are logged and leave state unchanged.
     */
    public void loadBlockImageFromBase64(String blockId, String base64) {
        try {
            byte[] imgBytes = Base64.getDecoder().decode(base64);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imgBytes));
            if (image == null) return;

            String cacheKey = bookData.getBookId() + "_v2_" + blockId;
            class_2960 texId = class_2960.method_60655("votivecustombook",
                "v2_block_" + bookData.getBookId() + "_" + blockId.replace("-", "").substring(0, Math.min(16, blockId.replace("-", "").length())));

            if (GLOBAL_IMAGE_CACHE.containsKey(cacheKey)) {
                BufferedImage cached = GLOBAL_IMAGE_CACHE.get(cacheKey);
                // A full image is never replaced by a preview. A new image no larger than 256 on
                // both sides is ignored when the cached one exceeds 256 on either side, for
                // example a 256x144 preview arriving after a 1024x576 image.
                boolean newIsPreview = image.getWidth() <= 256 && image.getHeight() <= 256;
                boolean cachedIsFull = cached.getWidth() > 256 || cached.getHeight() > 256;
                if (newIsPreview && cachedIsFull) return;
            }

            blockImages.put(blockId, image);
            // Height over width: a 300 by 200 image gives 0.667. It is applied only to blocks
            // whose ratio is still 0.
            float aspectRatio = (float) image.getHeight() / image.getWidth();

            class_310.method_1551().execute(() -> {
                try {
                    class_1060 tm = class_310.method_1551().method_1531();
                    // Any texture already registered under this id is released before the new one
                    // is registered.
                    if (tm.method_4619(texId) != null) tm.method_4615(texId);

                    // Конвертация AWT ARGB -> NativeImage с перестановкой каналов
                    class_1011 ni = imageToNativeImage(image);
                    // If wrapping or registration throws, the pixel buffer is closed here and the
                    // error rethrown to the outer log.
                    try {
                        class_1043 tex = new class_1043(ni);
                        tex.method_4527(false, false); // NEAREST для динамических текстур блоков
                        tm.method_4616(texId, tex);
                    } catch (Exception e) {
                        ni.close();
                        throw e;
                    }

                    blockTextures.put(blockId, texId);
                    // The global put can evict the oldest entries; their release is then queued
                    // behind this task.
                    GLOBAL_TEXTURE_CACHE.put(cacheKey, texId);
                    GLOBAL_IMAGE_CACHE.put(cacheKey, image);

                    // Every spread is searched because the block may sit on any page.
                    for (V2SpreadData spread : spreads.values()) {
                        patchBlockAspect(spread.getLeftBlocks(), blockId, aspectRatio);
                        patchBlockAspect(spread.getRightBlocks(), blockId, aspectRatio);
                    }
                    needsRerender = true;
                } catch (Exception e) {
                    DaldelinCustomBookMod.LOGGER.error("V2 texture register error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("V2 loadBlockImage error: " + e.getMessage());
        }
    }

    /**
     * Fills only the first block with the id whose ratio is exactly 0, so ratios set by the server
     * or at drop time are not overwritten.
     */
    private void patchBlockAspect(List<V2ContentBlock> blocks, String blockId, float aspect) {
        for (V2ContentBlock b : blocks) {
            if (b.getBlockId().equals(blockId) && b.getAspectRatio() == 0) {
                b.setAspectRatio(aspect);
                break;
            }
        }
    }

    /**
     * Called each frame for every image block of the open spread. Once a block has a texture in
     * blockTextures nothing happens. Otherwise both caches must hold the key, and each get marks
     * that entry as recently used.
     */
    private void tryLoadFromCache(String blockId) {
        String cacheKey = bookData.getBookId() + "_v2_" + blockId;
        if (!blockTextures.containsKey(blockId)) {
            class_2960 tex = GLOBAL_TEXTURE_CACHE.get(cacheKey);
            BufferedImage img = GLOBAL_IMAGE_CACHE.get(cacheKey);
            if (tex != null && img != null) {
                blockTextures.put(blockId, tex);
                blockImages.put(blockId, img);
            }
        }
    }

    /**
     * Конвертация BufferedImage -> NativeImage через одномерный массив.
     * Перестановка каналов: AWT ARGB (0xAARRGGBB) -> MC ABGR (0xAABBGGRR)
     */
    private class_1011 imageToNativeImage(BufferedImage buffered) {
        // Any image type other than TYPE_INT_ARGB is first drawn into a new ARGB image, so that
        // its raster is a DataBufferInt of packed 0xAARRGGBB ints. Pixels are read row-major at y
        // * w + x and get the same red-blue swap as loadStaticAsNearest. On an exception the
        // native image is closed before rethrowing.
        int w = buffered.getWidth(), h = buffered.getHeight();
        BufferedImage argb;
        if (buffered.getType() == BufferedImage.TYPE_INT_ARGB) {
            argb = buffered;
        } else {
            argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = argb.createGraphics();
            g2d.drawImage(buffered, 0, 0, null);
            g2d.dispose();
        }
        class_1011 ni = new class_1011(w, h, true);
        try {
            int[] pixels = ((DataBufferInt) argb.getRaster().getDataBuffer()).getData();
            for (int y = 0; y < h; y++) {
                int rowOffset = y * w;
                for (int x = 0; x < w; x++) {
                    int a = pixels[rowOffset + x];
                    int abgr = (a & 0xFF00FF00) | ((a >> 16) & 0xFF) | ((a & 0xFF) << 16);
                    ni.method_4305(x, y, abgr);
                }
            }
        } catch (Exception e) {
            ni.close();
            throw e;
        }
        return ni;
    }

    /**
     * Empty, so the inherited implementation does not run.
     */
    @Override
    protected void method_57734(float delta) {}

    /**
     * Empty for the same reason; method_25394 draws its own full-screen fill first.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    /**
     * Hover flags are set from this frame's mouse position before anything is drawn, and the click
     * handler reads them. Draw order: dim fill, book, both pages, page number, arrows, buttons,
     * hint, message, inherited render. The context menu, drop chooser and tutorial come last so
     * they cover the rest. The lock and format buttons are shown and hoverable only for players
     * with edit rights, even while the book is locked.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        isPrevHovered = currentSpread > 0 && isOverArrow(mouseX, mouseY, prevArrowX, prevArrowY);
        isNextHovered = isOverArrow(mouseX, mouseY, nextArrowX, nextArrowY);
        isLockButtonHovered = bookData.isCanEdit() &&
            mouseX >= lockButtonX && mouseX <= lockButtonX + LOCK_BUTTON_SIZE &&
            mouseY >= lockButtonY && mouseY <= lockButtonY + LOCK_BUTTON_SIZE;
        isFormatButtonHovered = bookData.isCanEdit() &&
            mouseX >= formatButtonX && mouseX <= formatButtonX + FORMAT_BUTTON_SIZE &&
            mouseY >= formatButtonY && mouseY <= formatButtonY + FORMAT_BUTTON_SIZE;
        isHelpButtonHovered =
            mouseX >= helpButtonX && mouseX <= helpButtonX + HELP_BUTTON_SIZE &&
            mouseY >= helpButtonY && mouseY <= helpButtonY + HELP_BUTTON_SIZE;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // ── Фон книги: NEAREST-версия текстуры, если она загрузилась ──
        renderBookLayer(context, centerX, centerY, BOOK_TEXTURE_NEAREST != null ? BOOK_TEXTURE_NEAREST : BOOK_TEXTURE);

        renderSpreadContent(context, centerX, centerY);

        RenderSystem.disableBlend();

        String pageNum = String.valueOf(currentSpread + 1);
        // The page number is centered on the book and then moved 88 pixels to the right.
        int pnX = centerX + BOOK_WIDTH / 2 - this.field_22793.method_1727(pageNum) / 2 + PAGE_NUMBER_X_OFFSET;
        int pnY = centerY + BOOK_HEIGHT - 60 + NAVIGATION_Y_OFFSET;
        context.method_51433(this.field_22793, pageNum, pnX, pnY, 0x040406, false);

        renderArrows(context, centerX, centerY);

        renderHelpButton(context, mouseX, mouseY);

        if (bookData.isCanEdit()) {
            renderFormatButton(context, mouseX, mouseY);
            renderLockButton(context, mouseX, mouseY);
        }

        if (canEdit) {
            context.method_51433(this.field_22793, "Перетащите PNG/JPG",
                centerX + 10, centerY + BOOK_HEIGHT - 20, 0x80888888, false);
        }

        renderTempMessage(context, centerX, centerY);

        super.method_25394(context, mouseX, mouseY, delta);
        // Cleared after the pages are drawn, so a change re-sorts the block lists once rather than
        // every frame.
        needsRerender = false;

        if (showContextMenu) renderContextMenu(context, mouseX, mouseY);
        if (showDropChoice) renderDropChoiceDialog(context, mouseX, mouseY);
        if (showingTutorial) renderTutorial(context, mouseX, mouseY);
    }

    /**
     * Draws the whole texture into a BOOK_WIDTH square, with the texture size given as that same
     * square, so UVs span 0..1 and the resized copy maps one texel per GUI pixel.
     */
    private void renderBookLayer(class_332 context, int cx, int cy, class_2960 tex) {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        context.method_25290(tex, cx, cy, 0f, 0f, BOOK_WIDTH, BOOK_HEIGHT, BOOK_WIDTH, BOOK_HEIGHT);
    }

    /**
     * Each page is drawn under its own scissor, so text and dragged images are cut at the page
     * edges. GL scissor boxes are in window pixels measured from the bottom-left, hence y =
     * (height - pageBottomY) * scale. With height 400, pageBottomY 319 and scale 2, the box starts
     * at 162 and is 476 pixels tall. The finally blocks turn scissoring off even if drawing
     * throws.
     */
    private void renderSpreadContent(class_332 context, int cx, int cy) {
        V2SpreadData spread = spreads.get(currentSpread);
        if (spread == null) return;

        // Fetches cached textures before layout, so newly cached images are drawn this frame.
        for (V2ContentBlock b : spread.getLeftBlocks()) if (b.isImage()) tryLoadFromCache(b.getBlockId());
        for (V2ContentBlock b : spread.getRightBlocks()) if (b.isImage()) tryLoadFromCache(b.getBlockId());

        if (needsRerender || cachedSpreadNum != currentSpread) {
            cachedLeftSorted = new ArrayList<>(spread.getLeftBlocks());
            cachedLeftSorted.sort(Comparator.comparingInt(V2ContentBlock::getOrderIndex));
            cachedRightSorted = new ArrayList<>(spread.getRightBlocks());
            cachedRightSorted.sort(Comparator.comparingInt(V2ContentBlock::getOrderIndex));
            cachedSpreadNum = currentSpread;
        }

        renderedImages.clear();
        renderedTextLines.clear();

        double scaleFactor = class_310.method_1551().method_22683().method_4495();

        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        try {
            GL11.glScissor((int)(leftPageX * scaleFactor), (int)((this.field_22790 - pageBottomY) * scaleFactor), (int)(leftPageW * scaleFactor), (int)(pageH * scaleFactor));
            renderPageBlocks(context, spread.getLeftBlocks(), cachedLeftSorted, true);
        } finally { GL11.glDisable(GL11.GL_SCISSOR_TEST); }

        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        try {
            GL11.glScissor((int)(rightPageX * scaleFactor), (int)((this.field_22790 - pageBottomY) * scaleFactor), (int)(rightPageW * scaleFactor), (int)(pageH * scaleFactor));
            renderPageBlocks(context, spread.getRightBlocks(), cachedRightSorted, false);
        } finally { GL11.glDisable(GL11.GL_SCISSOR_TEST); }
    }

    /**
     * Все блоки страницы рендерятся последовательно с floating text flow.
     * Блоки идут друг за другом по y-координате.
     * FLOAT-картинки обтекаются текстом сбоку.
     * BLOCK-картинки занимают полосу по всей ширине, текст продолжается ниже.
     * Отрисованные строки запоминаются для hit-test клика по тексту.
     */
    private void renderPageBlocks(class_332 context, List<V2ContentBlock> blocks, List<V2ContentBlock> sorted, boolean isLeft) {
        // Nothing is recorded for an empty side; the caller has already cleared the recorded
        // lists.
        if (blocks == null || blocks.isEmpty()) return;

        // O(1) индексный поиск вместо indexOf
        IdentityHashMap<V2ContentBlock, Integer> blockIndexMap = new IdentityHashMap<>(blocks.size());
        for (int i = 0; i < blocks.size(); i++) blockIndexMap.put(blocks.get(i), i);

        int pageX = isLeft ? leftPageX : rightPageX;
        int pageW = isLeft ? leftPageW : rightPageW;
        // Text starts 12.6 pixels below the page top on the left and 33.6 on the right, truncated
        // after the addition.
        int startY = isLeft ? (int)(pageTopY + 12.6f) : (int)(pageTopY + 33.6f);
        int maxH = (int)(pageH * MAX_IMAGE_HEIGHT_RATIO);
        // Line height 11 is also hard-coded in handleTextClick; both values must agree for clicks
        // to map to the right lines.
        int lineH = 11;

        // ── PASS 1: вычисляем позиции картинок и block-region'ы ──
        // Высота текста оценивается грубо, без учёта float-обтекания.
        List<FloatRegion> allFloats = new ArrayList<>();
        List<int[]> blockRegions = new ArrayList<>(); // [startY, endY] занятых block-зон
        Map<String, RenderedImageInfo> imagePositions = new LinkedHashMap<>();

        // Pass 1 places every image at the current flow y plus its dragged offset; only BLOCK
        // images advance the flow. Text height is estimated per raw line as ceil(width / pageW)
        // lines. Example: a 400-pixel line on a 161-pixel page counts as 3 lines, or 33 pixels.
        int tempY = startY;
        for (V2ContentBlock block : sorted) {
            if (block.isImage()) {
                // A ratio of 0 or below means 0.5 before the 0.25..1 clamp. On a 161-pixel page a
                // ratio of 0.5 gives 80 pixels. An aspect of 0.75 then gives a height of 60, while
                // an aspect of 3 would give 240, capped at 190.
                float wr = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, block.getWidthRatio() > 0 ? block.getWidthRatio() : 0.5f));
                int imgW = (int)(pageW * wr);
                float aspect = block.getAspectRatio() > 0 ? block.getAspectRatio() : 0.75f;
                int imgH = Math.min((int)(imgW * aspect), maxH);

                int offX = (int) block.getOffsetX();
                int offY = (int) block.getOffsetY();

                int layoutX;
                // FLOAT_LEFT sits on the left page edge and FLOAT_RIGHT flush right; anything else
                // is centered, for example (161 - 80) / 2 = 40 pixels in.
                switch (block.getLayout()) {
                    case FLOAT_LEFT:  layoutX = pageX; break;
                    case FLOAT_RIGHT: layoutX = pageX + pageW - imgW; break;
                    default:          layoutX = pageX + (pageW - imgW) / 2; break;
                }
                int actualX = layoutX + offX;
                int actualY = tempY + offY;

                if (block.getLayout() == V2ContentBlock.LayoutMode.FLOAT_LEFT ||
                    block.getLayout() == V2ContentBlock.LayoutMode.FLOAT_RIGHT) {
                    boolean floatIsLeft = block.getLayout() == V2ContentBlock.LayoutMode.FLOAT_LEFT;
                    // Float regions are 4 pixels wider than the image, to leave a gap before the
                    // wrapped text.
                    allFloats.add(new FloatRegion(actualX, actualY, imgW + 4, imgH, floatIsLeft));
                } else {
                    // BLOCK: картинка на полную ширину, текст её пропускает
                    blockRegions.add(new int[]{actualY, actualY + imgH + 4});
                }

                RenderedImageInfo ri = new RenderedImageInfo(block.getBlockId(), isLeft, actualX, actualY, imgW, imgH);
                // The flow y before the offset is kept so that clampImageOffset can rebuild the
                // layout position from the offset.
                ri.baseY = tempY;
                imagePositions.put(block.getBlockId(), ri);
                renderedImages.add(ri);

                if (block.getLayout() == V2ContentBlock.LayoutMode.BLOCK) {
                    tempY += imgH + 4;
                }
            } else {
                // TEXT: считаем сколько строк займёт, продвигаем tempY
                String c = block.getContent();
                // An empty or null text block still reserves one line, matching the empty line
                // that pass 2 draws for it.
                if (c == null || c.isEmpty()) {
                    tempY += lineH;
                } else {
                    String[] rawLines = c.split("\n", -1);
                    for (String rawLine : rawLines) {
                        int lw = this.field_22793.method_1727(rawLine);
                        // Page width is treated as at least 30 in this estimate.
                        tempY += Math.max(1, (int) Math.ceil((double) lw / Math.max(pageW, 30))) * lineH;
                    }
                }
            }
        }

        // ── PASS 2: рендер — текст течёт последовательно, обтекая float-картинки ──
        tempY = startY;
        // Floats are dropped from this copy once text passes their bottom, and they stay dropped
        // for the rest of the page because the flow y only grows.
        List<FloatRegion> activeFloats = new ArrayList<>(allFloats);

        for (V2ContentBlock block : sorted) {
            // Blocks below the page bottom are not drawn, but their images were already added to
            // renderedImages in pass 1, so hit tests still see them.
            if (tempY >= pageBottomY) return;

            if (block.isImage()) {
                RenderedImageInfo ri = imagePositions.get(block.getBlockId());
                if (ri != null) {
                    // Images are drawn at their pass-1 positions; the handles and toolbar appear
                    // only while editing is allowed.
                    renderBlockImage(context, block, ri.x, ri.y, ri.w, ri.h);
                    if (canEdit) {
                        drawResizeHandles(context, ri.x, ri.y, ri.w, ri.h);
                        drawImageToolbar(context, block, ri.x, ri.y, ri.w, ri.h);
                    }
                    // BLOCK layout — после картинки текст продолжается ниже
                    if (block.getLayout() == V2ContentBlock.LayoutMode.BLOCK) {
                        // Max keeps the flow from moving up when an image has been dragged above
                        // its place.
                        tempY = Math.max(tempY, ri.y + ri.h + 4);
                    }
                }
            } else if (block.isText()) {
                String content = block.getContent() != null ? block.getContent() : "";
                int blockIdx = blockIndexMap.getOrDefault(block, -1);
                String[] rawLines = content.split("\n", -1);
                // Start of the current raw line within the content. It advances by the line length
                // plus one for the '\n' removed by split, except after the last line. split with
                // -1 keeps trailing empty lines, so a final newline still yields an empty line to
                // click on.
                int charPos = 0;

                for (int rl = 0; rl < rawLines.length && tempY < pageBottomY; rl++) {
                    String rawLine = rawLines[rl];
                    boolean isLastRawLine = (rl == rawLines.length - 1);

                    int rawLineCharStart = charPos;

                    // ── Prefix detection: |||###, ###|||, ###, ||| и замена & -> § ──
                    // charOffset в renderedTextLines считается от оригинального rawLine
                    // с учётом префикса, чтобы hit-test и курсор совпадали с content.
                    int textColor = 0x040406;
                    boolean isCentered = false;
                    boolean isHeader = false;
                    String displayLine = rawLine;
                    int formatPrefixLen = 0;

                    // Replacing & with § keeps the string length, so character offsets still match
                    // the stored content.
                    if (formatMode) {
                        // The six-character forms are tested first, because ### or ||| alone would
                        // match their first three characters. For "###Title" the prefix length is
                        // 3 and "Title" is drawn as a header. With format mode off, the prefix is
                        // drawn as typed.
                        if (rawLine.startsWith("|||###") || rawLine.startsWith("###|||")) {
                            formatPrefixLen = 6;
                            displayLine = rawLine.substring(6);
                            textColor = 0x590912;
                            isHeader = true;
                            isCentered = true;
                        } else if (rawLine.startsWith("###")) {
                            formatPrefixLen = 3;
                            displayLine = rawLine.substring(3);
                            textColor = 0x590912;
                            isHeader = true;
                        } else if (rawLine.startsWith("|||")) {
                            formatPrefixLen = 3;
                            displayLine = rawLine.substring(3);
                            isCentered = true;
                        }
                        // & → §
                        displayLine = displayLine.replace("&", "§");
                    }

                    // Цикл по переносам текущей raw-строки
                    int rawCharConsumed = 0;        // символов rawLine, уже размещённых
                    String remaining = displayLine;

                    // Each pass of this loop places one visual line of the current raw line.
                    while (tempY < pageBottomY) {
                        // Пропускаем block-регионы — текст ждет когда они пройдут
                        boolean skippedBlock = false;
                        // A line that starts inside a BLOCK image region jumps to the region's
                        // end. The check then runs again, since the new y can fall inside another
                        // region.
                        for (int[] br : blockRegions) {
                            if (tempY >= br[0] && tempY < br[1]) {
                                tempY = br[1];
                                skippedBlock = true;
                                break;
                            }
                        }
                        if (skippedBlock) continue;

                        // Убираем float-регионы, которые уже прошли по tempY
                        final int cy = tempY;
                        activeFloats.removeIf(fr -> cy >= fr.y + fr.h);

                        // Вычисляем textX/textW с учётом float-обтекания текущей строки
                        int[] tb = calcTextBounds(tempY, lineH, activeFloats, pageX, pageW);
                        int textX = tb[0];
                        int textW = tb[1];

                        // Strips narrower than 8 pixels, such as the space beside a wide float,
                        // are left empty and the line moves down.
                        if (textX >= pageX + pageW || textW < 8) {
                            tempY += lineH;
                            continue;
                        }
                        textW = Math.min(textW, pageX + pageW - textX);
                        if (textW < 8) { tempY += lineH; continue; }

                        // Разбиваем остаток raw-строки по словам под текущую ширину
                        String lineToDraw;
                        int lineDrawLen = 0;
                        if (remaining == null || remaining.isEmpty()) {
                            lineToDraw = "";
                            remaining = null;
                        } else {
                            // If the rest fits, it is drawn whole. Otherwise cutIdx shrinks until
                            // the prefix fits, but never below 1, so one over-wide character is
                            // still drawn. The break moves to the last space at or before cutIdx;
                            // that space is consumed but not drawn. Example: if "hello world" fits
                            // only as far as "hello wo", cutIdx is 8 and the space is at 5, so
                            // "hello" is drawn, 6 characters are consumed and "world" remains. A
                            // space at index 0 gives no break, only a hard cut.
                            if (this.field_22793.method_1727(remaining) <= textW) {
                                lineToDraw = remaining;
                                lineDrawLen = remaining.length();
                                remaining = null;
                            } else {
                                int cutIdx = remaining.length();
                                while (cutIdx > 1 && this.field_22793.method_1727(remaining.substring(0, cutIdx)) > textW) cutIdx--;
                                int spaceIdx = remaining.lastIndexOf(' ', cutIdx);
                                if (spaceIdx > 0) {
                                    lineToDraw = remaining.substring(0, spaceIdx);
                                    lineDrawLen = spaceIdx + 1; // +1 за пробельный разделитель
                                    remaining = remaining.substring(spaceIdx + 1);
                                } else {
                                    lineToDraw = remaining.substring(0, cutIdx);
                                    lineDrawLen = cutIdx;
                                    remaining = remaining.substring(cutIdx);
                                }
                            }
                        }

                        // charOffset в документе = rawLineCharStart + formatPrefixLen + rawCharConsumed
                        // Пробельный разделитель учтён — его просто не было в lineToDraw
                        int contentCharOffset = rawLineCharStart + formatPrefixLen + rawCharConsumed;
                        int contentCharLen = lineToDraw.length();
                        rawCharConsumed += lineDrawLen;

                        // The cursor belongs to the block whose unsorted index equals
                        // editingBlockIdx on the editing side.
                        boolean drawCursor = textEditing && editingLeft == isLeft && getEditingBlock(isLeft) == block;

                        // Центрирование: рассчитываем drawX по ширине реально отрисовываемой строки
                        float drawX = textX;
                        if (isCentered) {
                            drawX = textX + (textW - this.field_22793.method_1727(lineToDraw)) / 2f;
                        }
                        // Each visual line is recorded with its content offset, length and drawn
                        // x, so handleTextClick can map a click back to a character.
                        renderedTextLines.add(new RenderedTextLine(isLeft, blockIdx, contentCharOffset, contentCharLen, drawX, tempY, textW));

                        // Рисуем текст с тенью (с центрированием если |||)
                        if (isHeader) {
                            // Headers are drawn through a pushed pose scaled by 1.15 at the line
                            // origin. The shadow at (1, 1) is in scaled units, and the pop
                            // restores the pose for the next line.
                            context.method_51448().method_22903();
                            context.method_51448().method_46416(drawX, tempY, 0);
                            context.method_51448().method_22905(1.15f, 1.15f, 1f);
                            context.method_51433(this.field_22793, lineToDraw, 1, 1, 0x22000000, false);
                            context.method_51433(this.field_22793, lineToDraw, 0, 0, textColor, false);
                            context.method_51448().method_22909();
                        } else {
                            context.method_51433(this.field_22793, lineToDraw, (int) drawX + 1, tempY + 1, 0x22000000, false);
                            context.method_51433(this.field_22793, lineToDraw, (int) drawX, tempY, textColor, false);
                        }

                        // Визуальный курсор — всегда после отрисовки текста
                        if (drawCursor && cursorPos >= contentCharOffset && cursorPos <= contentCharOffset + contentCharLen) {
                            // Reached when the cursor index lies within this line, ends included;
                            // the cursor x is the measured width of the characters before it.
                            String beforeCursor = lineToDraw.substring(0, Math.min(cursorPos - contentCharOffset, lineToDraw.length()));
                            int cursorDrawX = (int) drawX + this.field_22793.method_1727(beforeCursor);
                            context.method_25294(cursorDrawX, tempY, cursorDrawX + 1, tempY + lineH - 2, 0xFF040406);
                        }

                        // Header lines advance (int)(11 * 1.15) + 1 = 13 pixels; other lines
                        // advance 11.
                        tempY += isHeader ? (int)(lineH * 1.15f) + 1 : lineH;
                        // An empty raw line still draws and records one empty line before leaving,
                        // so blank lines can be clicked.
                        if (remaining == null) break;
                    }

                    charPos += rawLine.length() + (isLastRawLine ? 0 : 1);
                }
            }
        }
    }

    /**
     * Вычисляет textX и textW для строки текста на позиции cursorY
     * с учётом всех активных float-регионов.
     * Если float слева — текст начинается правее float;
     * если float справа — текст кончается левее float.
     */
    private int[] calcTextBounds(int cursorY, int lineH, List<FloatRegion> floats, int pageX, int pageW) {
        // Narrows the line for every float that overlaps the line's full height. Example on a page
        // at x 37 that is 161 wide: a left float at 37 with width 84 moves textX to 121 and leaves
        // 77. A right float starting at 118 caps the width at 118 - 37 = 81. Several floats
        // combine, and the result can go negative, which the caller treats as too narrow.
        int textX = pageX;
        int textW = pageW;
        for (FloatRegion fr : floats) {
            if (cursorY + lineH > fr.y && cursorY < fr.y + fr.h) {
                if (fr.isLeft) {
                    int floatRight = fr.x + fr.w;
                    if (floatRight > textX) {
                        textW -= (floatRight - textX);
                        textX = floatRight;
                    }
                } else {
                    int floatLeft = fr.x;
                    textW = Math.min(textW, floatLeft - textX);
                }
            }
        }
        return new int[]{textX, textW};
    }

    /**
     * Text-wrap obstacle from pass 1. w already includes the 4-pixel gap, and isLeft tells which
     * edge the text must avoid.
     */
    private static class FloatRegion {
        int x, y, w, h;
        boolean isLeft;
        FloatRegion(int x, int y, int w, int h, boolean left) {
            this.x=x; this.y=y; this.w=w; this.h=h; this.isLeft=left;
        }
    }

    /**
     * Returns null when the spread is missing or the index is outside the side's list, which stops
     * key handling from editing anything.
     */
    private V2ContentBlock getEditingBlock(boolean isLeft) {
        V2SpreadData spread = spreads.get(currentSpread);
        if (spread == null) return null;
        List<V2ContentBlock> blocks = isLeft ? spread.getLeftBlocks() : spread.getRightBlocks();
        return (editingBlockIdx >= 0 && editingBlockIdx < blocks.size()) ? blocks.get(editingBlockIdx) : null;
    }

    /**
     * Draws only when both the texture and the decoded image exist, since the image gives the
     * source size. Otherwise a placeholder box with "..." marks the place while the image loads.
     */
    private void renderBlockImage(class_332 context, V2ContentBlock block, int x, int y, int w, int h) {
        class_2960 texId = blockTextures.get(block.getBlockId());
        BufferedImage img = blockImages.get(block.getBlockId());
        if (texId != null && img != null) {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Динамические текстуры через DrawContext (NEAREST выставлен при регистрации)
            drawTextureScaled(context, texId, x, y, w, h, img.getWidth(), img.getHeight());
        } else {
            context.method_25294(x, y, x + w, y + h, 0x40888888);
            String ph = "...";
            context.method_51433(this.field_22793, ph,
                x + (w - this.field_22793.method_1727(ph)) / 2, y + h / 2 - 4, 0xFFAAAAAA, false);
        }
    }

    /**
     * Fits the whole texture inside the box, keeping its proportions, and centers it on the spare
     * axis. Example: a 400 by 200 image (ratio 2) in an 80 by 60 box (ratio 1.33) is drawn 80 by
     * 40, starting 10 pixels down.
     */
    private void drawTextureScaled(class_332 context, class_2960 texture,
                                    int x, int y, int dstW, int dstH, int srcW, int srcH) {
        float ia = (float)srcW / srcH;
        float da = (float)dstW / dstH;
        int rw, rh, rx, ry;
        if (ia >= da) { rw = dstW; rh = (int)(dstW / ia); rx = x; ry = y + (dstH - rh) / 2; }
        else { rh = dstH; rw = (int)(dstH * ia); rx = x + (dstW - rw) / 2; ry = y; }
        context.method_25293(texture, rx, ry, rw, rh, 0, 0, srcW, srcH, srcW, srcH);
    }

    /**
     * Handles are 6-pixel squares in the corner order 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right. findResizeCorner tests 8-pixel squares from the same origins.
     */
    private void drawResizeHandles(class_332 context, int imgX, int imgY, int imgW, int imgH) {
        int s = 6;
        int[] xs = {imgX, imgX + imgW - s, imgX, imgX + imgW - s};
        int[] ys = {imgY, imgY, imgY + imgH - s, imgY + imgH - s};
        for (int i = 0; i < 4; i++)
            context.method_25294(xs[i], ys[i], xs[i]+s, ys[i]+s, 0xCC4488FF);
        drawBorder(context, imgX, imgY, imgW, imgH, 0x804488FF);
    }

    /**
     * The 62-pixel bar is centered under the image, 2 pixels below it. Button i triggers action i,
     * and the button of the current layout is highlighted. findToolbarHit repeats this geometry,
     * so the two must change together.
     */
    private void drawImageToolbar(class_332 context, V2ContentBlock block, int imgX, int imgY, int imgW, int imgH) {
        int totalW = TB_LABELS.length * TB_BTN_W + (TB_LABELS.length - 1) * TB_GAP;
        int startX = imgX + (imgW - totalW) / 2;
        int startY = imgY + imgH + 2;
        V2ContentBlock.LayoutMode current = block.getLayout();

        for (int i = 0; i < TB_LABELS.length; i++) {
            int bx = startX + i * (TB_BTN_W + TB_GAP);
            boolean active = (i == 0 && current == V2ContentBlock.LayoutMode.BLOCK) ||
                             (i == 1 && current == V2ContentBlock.LayoutMode.FLOAT_LEFT) ||
                             (i == 2 && current == V2ContentBlock.LayoutMode.FLOAT_RIGHT);
            boolean isDelete = (i == 3);

            int bg = active ? 0xCC4488FF : (isDelete ? 0xCC882222 : 0xCC333333);
            context.method_25294(bx, startY, bx + TB_BTN_W, startY + TB_BTN_H, bg);
            drawBorder(context, bx, startY, TB_BTN_W, TB_BTN_H, active ? 0xFF6699FF : 0xFF555555);

            int textColor = active ? 0xFFFFFF : (isDelete ? 0xFF6666 : 0xBBBBBB);
            int labelW = this.field_22793.method_1727(TB_LABELS[i]);
            context.method_51433(this.field_22793, TB_LABELS[i],
                (int)(bx + (TB_BTN_W - labelW) / 2f), startY + 2, textColor, false);
        }
    }

    /**
     * The previous arrow is hidden on spread 0. The next arrow always shows, although nextSpread
     * does nothing on the last spread.
     */
    private void renderArrows(class_332 context, int cx, int cy) {
        int prevColor = (isPrevHovered && currentSpread > 0) ? 0xFF222222 : 0xFFAAAAAA;
        int nextColor = isNextHovered ? 0xFF222222 : 0xFFAAAAAA;
        if (currentSpread > 0) context.method_51433(this.field_22793, "<", prevArrowX, prevArrowY, prevColor, false);
        context.method_51433(this.field_22793, ">", nextArrowX, nextArrowY, nextColor, false);
    }

    /**
     * Inclusive 10-pixel box, so 11 pixels on each side respond.
     */
    private boolean isOverArrow(int mx, int my, int ax, int ay) {
        return mx >= ax && mx <= ax + 10 && my >= ay && my <= ay + 10;
    }

    /**
     * Drawn in a pose pushed 200 forward in z so it sits over the book, with the tooltip at 210
     * above it. The icon and colors follow bookData's locked flag.
     */
    private void renderLockButton(class_332 context, int mouseX, int mouseY) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 200);

        int buttonColor = isLockButtonHovered ?
            (bookData.isLocked() ? 0xFFCC0000 : 0xFF00CC00) :
            (bookData.isLocked() ? 0xFF990000 : 0xFF009900);

        context.method_25294(lockButtonX, lockButtonY,
            lockButtonX + LOCK_BUTTON_SIZE, lockButtonY + LOCK_BUTTON_SIZE,
            buttonColor);

        drawBorder(context, lockButtonX, lockButtonY,
            LOCK_BUTTON_SIZE, LOCK_BUTTON_SIZE,
            bookData.isLocked() ? 0xFFFF0000 : 0xFF00FF00);

        String icon = bookData.isLocked() ? "[X]" : "[ ]";
        int iconX = lockButtonX + (LOCK_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
        int iconY = lockButtonY + 4;

        context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);

        context.method_51448().method_22909();

        if (isLockButtonHovered) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 210);

            String tip = bookData.isLocked() ? "Разблокировать" : "Заблокировать";
            int tw = this.field_22793.method_1727(tip);
            int tx = mouseX + 8;
            int ty = mouseY - 14;

            context.method_25294(tx - 2, ty - 2, tx + tw + 4, ty + 12, 0xE0000000);
            context.method_25303(this.field_22793, tip, tx, ty, 0xFFFFFF);

            context.method_51448().method_22909();
        }
    }

    /**
     * Saves first, then sends the new lock state and applies it locally without waiting for a
     * reply; canEdit is recomputed from it. Unlocking installs drop handling again, which frees
     * the screen's earlier callback if one is still set.
     */
    private void toggleLockV2() {
        saveBook();

        boolean newLocked = !bookData.isLocked();

        DaldelinCustomBookMod.getInstance().getPacketManager()
            .sendToggleLockV2(bookData.getBookId(), newLocked);

        bookData.setLocked(newLocked);
        canEdit = bookData.isCanEdit() && !bookData.isLocked();
        if (canEdit) setupDragAndDrop();
        needsRerender = true;
    }

    /**
     * Same layering as the lock button; the colors and tooltip follow formatMode.
     */
    private void renderFormatButton(class_332 context, int mouseX, int mouseY) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 200);

        int buttonColor = isFormatButtonHovered ?
            (formatMode ? 0xFF666666 : 0xFF00AA00) :
            (formatMode ? 0xFF4A3933 : 0xFF008800);

        context.method_25294(formatButtonX, formatButtonY,
            formatButtonX + FORMAT_BUTTON_SIZE, formatButtonY + FORMAT_BUTTON_SIZE,
            buttonColor);

        drawBorder(context, formatButtonX, formatButtonY,
            FORMAT_BUTTON_SIZE, FORMAT_BUTTON_SIZE,
            formatMode ? 0xFFFFFFFF : 0xFF00FF00);

        String icon = "{}";
        int iconX = formatButtonX + (FORMAT_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
        int iconY = formatButtonY + 4;

        context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);

        context.method_51448().method_22909();

        if (isFormatButtonHovered) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 210);

            String tip = formatMode ? "Форматирование вкл." : "Форматирование выкл.";
            int tw = this.field_22793.method_1727(tip);
            int tx = mouseX + 8;
            int ty = mouseY - 14;

            context.method_25294(tx - 2, ty - 2, tx + tw + 4, ty + 12, 0xE0000000);
            context.method_25303(this.field_22793, tip, tx, ty, 0xFFFFFF);

            context.method_51448().method_22909();
        }
    }

    /**
     * Shown for every player, without the edit-rights check of the other two buttons.
     */
    private void renderHelpButton(class_332 context, int mouseX, int mouseY) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 200);

        int buttonColor = isHelpButtonHovered ? 0xFFFFAA00 : 0xFF4A3933;

        context.method_25294(helpButtonX, helpButtonY,
            helpButtonX + HELP_BUTTON_SIZE, helpButtonY + HELP_BUTTON_SIZE,
            buttonColor);

        drawBorder(context, helpButtonX, helpButtonY,
            HELP_BUTTON_SIZE, HELP_BUTTON_SIZE, 0xFFFFFFFF);

        String icon = "i";
        int iconX = helpButtonX + (HELP_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
        int iconY = helpButtonY + 4;

        context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);

        context.method_51448().method_22909();

        if (isHelpButtonHovered) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 210);

            String tip = "Помощь";
            int tw = this.field_22793.method_1727(tip);
            int tx = mouseX + 8;
            int ty = mouseY - 14;

            context.method_25294(tx - 2, ty - 2, tx + tw + 4, ty + 12, 0xE0000000);
            context.method_25303(this.field_22793, tip, tx, ty, 0xFFFFFF);

            context.method_51448().method_22909();
        }
    }

    private void renderTutorial(class_332 context, int mouseX, int mouseY) {
        int dialogWidth = 340;
        int dialogHeight = 280;
        int buttonWidth = 90;
        int buttonHeight = 22;

        int dialogX = (this.field_22789 - dialogWidth) / 2;
        int dialogY = (this.field_22790 - dialogHeight) / 2;

        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
        context.method_25294(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF1C1C1C);
        drawBorder(context, dialogX, dialogY, dialogWidth, dialogHeight, 0xFF3C3C3C);
        drawBorder(context, dialogX + 1, dialogY + 1, dialogWidth - 2, dialogHeight - 2, 0xFF2C2C2C);

        String title = canEdit ? "Редактор книги V2" : "Режим чтения V2";
        int titleX = dialogX + (dialogWidth - this.field_22793.method_1727(title)) / 2;
        context.method_25303(this.field_22793, title, titleX, dialogY + 12, 0xFFE5E5E5);

        context.method_25294(dialogX + 20, dialogY + 30, dialogX + dialogWidth - 20, dialogY + 31, 0xFF3C3C3C);

        String[] instructions;

        if (canEdit) {
            instructions = new String[]{
                "Редактирование текста:",
                "• ЛКМ на страницу — начать печатать",
                "",
                "Форматирование (кнопка {}):",
                "• ### — заголовок (красный, крупный)",
                "• ||| — центрирование текста",
                "• |||### или ###||| — центр. заголовок",
                "• & — цветокоды Minecraft",
                "",
                "Работа с изображениями:",
                "• Перетащите PNG/JPG — вставить",
                "• ЛКМ тянуть — переместить картинку",
                "• Уголки — изменить размер",
                "• B/L/R/X — режим обтекания / удалить",
                "• Макс. размер: 2 МБ",
                "",
                "Навигация:",
                "• Замок — блокировка книги",
                "• ESC — сохранить и выйти"
            };
        } else {
            instructions = new String[]{
                "Режим чтения:",
                "",
                "• Вы можете только просматривать книгу",
                "• Стрелки < > — листать страницы",
                "• ESC — закрыть книгу",
                "",
                "Владелец этой книги может:",
                "• Редактировать текст и картинки",
                "• Перемещать и масштабировать изображения",
                "• Блокировать книгу от изменений"
            };
        }

        int textY = dialogY + 42;
        for (String line : instructions) {
            if (line.isEmpty()) {
                textY += 6;
            } else {
                int color = line.startsWith("•") ? 0xFF909090 : line.contains(":") ? 0xFFD0D0D0 : 0xFFB0B0B0;
                context.method_51433(this.field_22793, line, dialogX + 20, textY, color, false);
                textY += 11;
            }
        }

        int buttonX = dialogX + (dialogWidth - buttonWidth) / 2;
        int buttonY = dialogY + dialogHeight - buttonHeight - 12;

        boolean isHovered = mouseX >= buttonX && mouseX <= buttonX + buttonWidth &&
                          mouseY >= buttonY && mouseY <= buttonY + buttonHeight;

        if (isHovered) {
            context.method_25294(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, 0xFF2A2A2A);
        }

        drawBorder(context, buttonX, buttonY, buttonWidth, buttonHeight, isHovered ? 0xFF505050 : 0xFF3C3C3C);
        String buttonLabel = "Закрыть";
        context.method_51433(this.field_22793, buttonLabel,
            (int)(buttonX + (buttonWidth - this.field_22793.method_1727(buttonLabel)) / 2f),
            buttonY + 7, isHovered ? 0xFFFFFFFF : 0xFFB0B0B0, false);
    }

    /**
     * Opens the menu at the click point for one image; the hovered item is cleared until the next
     * render sets it.
     */
    private void showContextMenuFor(String blockId, boolean isLeft, int x, int y) {
        contextMenuBlockId = blockId; contextMenuLeft = isLeft;
        contextMenuX = x; contextMenuY = y;
        showContextMenu = true; hoveredMenuItem = -1;
    }

    /**
     * The hovered item is computed while drawing and read by the next click. Each of the four
     * items is 20 pixels tall below a 3-pixel top padding, so the menu is 86 pixels high and 110
     * wide; item 3 uses the delete colors.
     */
    private void renderContextMenu(class_332 context, int mouseX, int mouseY) {
        int menuW = 110, itemH = 20, menuH = MENU_LABELS.length * itemH + 6;
        hoveredMenuItem = -1;
        if (mouseX >= contextMenuX && mouseX <= contextMenuX + menuW) {
            for (int i = 0; i < MENU_LABELS.length; i++) {
                int iy = contextMenuY + 3 + i * itemH;
                if (mouseY >= iy && mouseY <= iy + itemH) {
                    hoveredMenuItem = i;
                    break;
                }
            }
        }
        context.method_25294(contextMenuX, contextMenuY, contextMenuX+menuW, contextMenuY+menuH, 0xE8000000);
        drawBorder(context, contextMenuX, contextMenuY, menuW, menuH, 0xFF444444);
        for (int ix = 0; ix < MENU_LABELS.length; ix++) {
            int iy = contextMenuY + 3 + ix * itemH;
            if (hoveredMenuItem == ix) context.method_25294(contextMenuX+1, iy, contextMenuX+menuW-1, iy+itemH, 0x40FFFFFF);
            int col = ix == 3 ? (hoveredMenuItem == ix ? 0xFF5555 : 0xAA4444) :
                                (hoveredMenuItem == ix ? 0xFFFFFF : 0xAAAAAA);
            context.method_25303(this.field_22793, MENU_LABELS[ix], contextMenuX+7, iy+6, col);
        }
    }

    /**
     * Closes the menu before applying the action; actions use the same codes as the toolbar.
     */
    private void applyContextMenuAction(int item) { showContextMenu = false; applyBlockAction(contextMenuBlockId, contextMenuLeft, item); }

    /**
     * Sets hoveredDropChoice for the click handler: 0 over the left button, 1 over the right, -1
     * elsewhere.
     */
    private void renderDropChoiceDialog(class_332 context, int mouseX, int mouseY) {
        int dw = 200, dh = 80, bw = 80, bh = 25;
        int dx = (this.field_22789 - dw) / 2, dy = (this.field_22790 - dh) / 2;
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
        context.method_25294(dx, dy, dx+dw, dy+dh, 0xF0000000);
        drawBorder(context, dx, dy, dw, dh, 0xFF666666);
        String title = "Куда вставить?";
        context.method_25303(this.field_22793, title, dx+(dw-this.field_22793.method_1727(title))/2, dy+10, 0xFFFFFF);
        int by = dy + 40, lx = dx + 15, rx = dx + dw - bw - 15;
        hoveredDropChoice = -1;
        if (mouseY >= by && mouseY <= by+bh) {
            if (mouseX >= lx && mouseX <= lx+bw) hoveredDropChoice = 0;
            else if (mouseX >= rx && mouseX <= rx+bw) hoveredDropChoice = 1;
        }
        renderDropButton(context, "Лево", lx, by, bw, bh, hoveredDropChoice == 0);
        renderDropButton(context, "Право", rx, by, bw, bh, hoveredDropChoice == 1);
    }

    private void renderDropButton(class_332 context, String label, int x, int y, int w, int h, boolean hovered) {
        context.method_25294(x, y, x+w, y+h, hovered ? 0xFF4A4A4A : 0xFF2A2A2A);
        drawBorder(context, x, y, w, h, 0xFF888888);
        context.method_25303(this.field_22793, label, x+(w-this.field_22793.method_1727(label))/2, y+8, hovered ? 0xFFFFFF : 0xCCCCCC);
    }

    /**
     * Aborts when editing is off or no image is pending, and discards the drop when the side
     * already has three images. Otherwise a BLOCK image with half width and the image's aspect is
     * appended, and a temporary texture is queued for an immediate preview. The base64 bytes are
     * sent for upload; handleUploadResult later writes the stored file name into the block's
     * content.
     */
    private void insertImageOnSide(boolean isLeft) {
        if (!canEdit || pendingBase64 == null || pendingImage == null) { showDropChoice = false; return; }
        V2SpreadData spread = spreads.computeIfAbsent(currentSpread,
            k -> new V2SpreadData(currentSpread, new ArrayList<>(), new ArrayList<>()));
        List<V2ContentBlock> blocks = isLeft ? spread.getLeftBlocks() : spread.getRightBlocks();
        long imgCount = blocks.stream().filter(V2ContentBlock::isImage).count();
        if (imgCount >= MAX_IMAGES_PER_PAGE) {
            showMessage("Максимум 3 картинки на странице");
            showDropChoice = false; pendingImage = null; pendingBase64 = null;
            return;
        }
        String blockId = UUID.randomUUID().toString();
        float aspect = (float) pendingImage.getHeight() / pendingImage.getWidth();
        V2ContentBlock block = new V2ContentBlock();
        block.setBlockId(blockId); block.setType(V2ContentBlock.BlockType.IMAGE);
        block.setContent(""); block.setLayout(V2ContentBlock.LayoutMode.BLOCK);
        // orderIndex is the list size, which places the block after blocks numbered 0 to size - 1.
        block.setWidthRatio(0.5f); block.setAspectRatio(aspect); block.setOrderIndex(blocks.size());
        blocks.add(block);
        blockImages.put(blockId, pendingImage);
        final BufferedImage tmpImg = pendingImage;
        class_310.method_1551().execute(() -> {
            try {
                // A UUID without dashes has 32 hex characters, so taking 16 is always in range.
                // This id is kept only in blockTextures, not in the global cache.
                class_2960 texId = class_2960.method_60655("votivecustombook", "v2_tmp_" + bookData.getBookId() + "_" + blockId.replace("-","").substring(0,16));
                class_1060 tm = class_310.method_1551().method_1531();
                class_1043 tex = new class_1043(imageToNativeImage(tmpImg));
                tex.method_4527(false, false);
                tm.method_4616(texId, tex);
                blockTextures.put(blockId, texId);
                needsRerender = true;
            } catch (Exception e) { DaldelinCustomBookMod.LOGGER.error("V2 tmp texture error: " + e.getMessage()); }
        });
        String side = isLeft ? "LEFT" : "RIGHT";
        pendingUploadBlockId = blockId;
        DaldelinCustomBookMod.getInstance().getPacketManager().sendUploadImageV2(bookData.getBookId(), currentSpread, side, blockId, pendingBase64);
        showDropChoice = false; pendingImage = null; pendingBase64 = null;
        needsRerender = true;
        showMessage("Загрузка...");
    }

    /**
     * Replaces any current message and restarts its three-second timer.
     */
    private void showMessage(String msg) { tempMessage = msg; tempMessageTime = System.currentTimeMillis(); }
    private void renderTempMessage(class_332 context, int cx, int cy) {
        if (tempMessage != null) {
            // Expiry is checked while drawing, and an expired message is cleared there.
            if (System.currentTimeMillis() - tempMessageTime >= MESSAGE_DURATION) { tempMessage = null; return; }
            int tw = this.field_22793.method_1727(tempMessage), tx = cx + BOOK_WIDTH / 2 - tw / 2, ty = cy + BOOK_HEIGHT / 2;
            context.method_25294(tx-10, ty-5, tx+tw+10, ty+15, 0xD0000000);
            context.method_25303(this.field_22793, tempMessage, tx, ty, 0xFFFFFF);
        }
    }

    /**
     * Four one-pixel fills along the inside edges of the rectangle.
     */
    private void drawBorder(class_332 ctx, int x, int y, int w, int h, int c) {
        ctx.method_25294(x, y, x+w, y+1, c); ctx.method_25294(x, y+h-1, x+w, y+h, c);
        ctx.method_25294(x, y, x+1, y+h, c); ctx.method_25294(x+w-1, y, x+w, y+h, c);
    }

    /**
     * A click goes to the first layer that claims it: the open context menu, the tutorial, the
     * drop chooser, then the help, format and lock buttons, the arrows, and finally the editing
     * actions. Hover flags and recorded positions come from the last frame. Clicks no layer
     * handles reach the parent handler.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int intMouseX = (int)mouseX;
        int intMouseY = (int)mouseY;

        if (showContextMenu) {
            // Any click other than a left click on an item just closes the menu.
            if (button == 0 && hoveredMenuItem >= 0) applyContextMenuAction(hoveredMenuItem);
            else showContextMenu = false;
            return true;
        }

        // Only a left click is absorbed by the tutorial, and it closes only when that click lands
        // on its button.
        if (showingTutorial && button == 0) {
            int dialogWidth = 340;
            int dialogHeight = 280;
            int buttonWidth = 90;
            int buttonHeight = 22;
            int dialogX = (this.field_22789 - dialogWidth) / 2;
            int dialogY = (this.field_22790 - dialogHeight) / 2;
            int btnX = dialogX + (dialogWidth - buttonWidth) / 2;
            int btnY = dialogY + dialogHeight - buttonHeight - 12;

            if (intMouseX >= btnX && intMouseX <= btnX + buttonWidth &&
                intMouseY >= btnY && intMouseY <= btnY + buttonHeight) {
                showingTutorial = false;
            }
            return true;
        }

        // While the chooser is open, every click is absorbed; a left click off both buttons
        // discards the dropped image.
        if (showDropChoice) {
            if (button == 0) {
                if (hoveredDropChoice == 0) insertImageOnSide(true);
                else if (hoveredDropChoice == 1) insertImageOnSide(false);
                else { showDropChoice = false; pendingImage = null; pendingBase64 = null; }
            }
            return true;
        }

        if (button == 0 && isHelpButtonHovered) {
            showingTutorial = true;
            return true;
        }

        if (button == 0 && bookData.isCanEdit() && isFormatButtonHovered) {
            formatMode = !formatMode;
            needsRerender = true;
            return true;
        }

        if (button == 0 && bookData.isCanEdit() && isLockButtonHovered) {
            toggleLockV2();
            return true;
        }

        if (button == 0) {
            if (isPrevHovered && currentSpread > 0) { prevSpread(); return true; }
            if (isNextHovered) { nextSpread(); return true; }
        }

        // A right click on an image opens its menu. A left click tries toolbar buttons, then
        // resize corners, then image drag, then text, because the corners lie on the image and the
        // toolbar sits just below it.
        if (canEdit) {
            if (button == 1) {
                RenderedImageInfo hit = findImageAt(intMouseX, intMouseY);
                if (hit != null) { showContextMenuFor(hit.blockId, hit.isLeft, intMouseX, intMouseY); return true; }
            }
            // Left clicks not taken by a control go to text. Points up to the left page's right
            // edge count as the left page; all others count as the right.
            if (button == 0) {
                // 1. Toolbar
                ToolbarHit tbHit = findToolbarHit(intMouseX, intMouseY);
                if (tbHit != null) {
                    applyToolbarAction(tbHit);
                    return true;
                }

                // 2. Resize corners
                ResizeHit rh = findResizeCorner(intMouseX, intMouseY);
                if (rh != null) {
                    resizing = true; resizingBlockId = rh.blockId;
                    resizingLeft = rh.isLeft; resizeCorner = rh.corner;
                    resizeStartX = intMouseX;
                    // The ratio and mouse x are captured at press time; method_25403 works from
                    // them.
                    resizeStartRatio = getBlock(rh.blockId, rh.isLeft).getWidthRatio();
                    return true;
                }

                // 3. Drag images
                RenderedImageInfo dragHit = findImageAt(intMouseX, intMouseY);
                if (dragHit != null) {
                    V2ContentBlock b = getBlock(dragHit.blockId, dragHit.isLeft);
                    if (b != null) {
                        dragging = true; draggingBlockId = dragHit.blockId; draggingLeft = dragHit.isLeft;
                        dragStartMouseX = intMouseX; dragStartMouseY = intMouseY;
                        dragStartOffsetX = b.getOffsetX(); dragStartOffsetY = b.getOffsetY();
                        return true;
                    }
                }

                // 4. Text click
                if (intMouseX <= leftPageX + leftPageW) handleTextClick(intMouseX, intMouseY, true);
                else handleTextClick(intMouseX, intMouseY, false);
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Corners 0 and 2 are on the left edge, so their x delta is negated and dragging outward
        // always widens. Example: with ratio 0.5 on a 161-pixel page, dragging a right corner 40
        // pixels right gives 0.5 + 40 / 161 = 0.748, then the 0.25..1 clamp. Only the width ratio
        // changes; height follows from the aspect.
        if (resizing && button == 0) {
            int dragDeltaX = ((int)mouseX - resizeStartX) * (resizeCorner % 2 == 0 ? -1 : 1);
            V2ContentBlock block = getBlock(resizingBlockId, resizingLeft);
            if (block != null) {
                int pageW = resizingLeft ? leftPageW : rightPageW;
                float newRatio = resizeStartRatio + (float) dragDeltaX / pageW;
                newRatio = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, newRatio));
                block.setWidthRatio(newRatio);
                needsRerender = true;
            }
            return true;
        }
        // The offset is the start offset plus the total mouse movement. When the mouse crosses the
        // book's center the image may change page, and the start values are then re-captured in
        // the new page's terms.
        if (dragging && button == 0) {
            V2ContentBlock block = getBlock(draggingBlockId, draggingLeft);
            if (block != null) {
                int deltaMouseX = (int)mouseX - dragStartMouseX;
                int deltaMouseY = (int)mouseY - dragStartMouseY;

                block.setOffsetX(dragStartOffsetX + deltaMouseX);
                block.setOffsetY(dragStartOffsetY + deltaMouseY);

                // With leftPageX 37, width 161 and rightPageX 213, the center is (37 + 161 + 213)
                // / 2 = 205.
                int bookCenterX = (leftPageX + leftPageW + rightPageX) / 2;
                boolean mouseOnRight = (int)mouseX > bookCenterX;
                boolean mouseOnLeft = (int)mouseX < bookCenterX;

                // tryMoveImageBetweenPages decides by the image's center, not the mouse. If the
                // image stays, getBlock on the other side finds nothing, and the offset is left
                // unclamped for this event.
                if ((draggingLeft && mouseOnRight) || (!draggingLeft && mouseOnLeft)) {
                    tryMoveImageBetweenPages();
                    V2ContentBlock moved = getBlock(draggingBlockId, !draggingLeft);
                    if (moved != null) {
                        draggingLeft = !draggingLeft;
                        dragStartOffsetX = moved.getOffsetX();
                        dragStartOffsetY = moved.getOffsetY();
                        dragStartMouseX = (int)mouseX;
                        dragStartMouseY = (int)mouseY;
                    }
                } else {
                    // A drag that stays on its page is kept within that page's bounds.
                    clampImageOffset(block, draggingLeft);
                }
                needsRerender = true;
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Rebuilds the image's layout position the way renderPageBlocks does and limits the absolute
     * position so at most half the image leaves the page on each side; the offset is then
     * rewritten relative to the layout position. The flow y comes from the last frame's
     * renderedImages entry, or from the page top if there is none. Example: on a page at 37 that
     * is 161 wide, an 80-pixel image keeps x within -3 to 158.
     */
    private void clampImageOffset(V2ContentBlock block, boolean isLeft) {
        int pageX = isLeft ? leftPageX : rightPageX;
        int pageW = isLeft ? leftPageW : rightPageW;
        int maxH = (int)(pageH * MAX_IMAGE_HEIGHT_RATIO);

        float wr = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, block.getWidthRatio() > 0 ? block.getWidthRatio() : 0.5f));
        int imgW = (int)(pageW * wr);
        float aspect = block.getAspectRatio() > 0 ? block.getAspectRatio() : 0.75f;
        int imgH = Math.min((int)(imgW * aspect), maxH);

        int layoutX;
        switch (block.getLayout()) {
            case FLOAT_LEFT: layoutX = pageX; break;
            case FLOAT_RIGHT: layoutX = pageX + pageW - imgW; break;
            default: layoutX = pageX + (pageW - imgW) / 2; break;
        }
        int baseY = pageTopY;
        for (RenderedImageInfo ri : renderedImages) {
            if (ri.blockId.equals(block.getBlockId())) {
                baseY = ri.baseY;
                break;
            }
        }

        float offX = block.getOffsetX(), offY = block.getOffsetY();
        int actualX = layoutX + (int)offX, actualY = baseY + (int)offY;

        int minX = pageX - imgW / 2, maxX = pageX + pageW - imgW / 2;
        int minY = pageTopY - imgH / 2, maxY = pageBottomY - imgH / 2;

        int clampedX = Math.max(minX, Math.min(maxX, actualX));
        int clampedY = Math.max(minY, Math.min(maxY, actualY));

        block.setOffsetX(clampedX - layoutX);
        block.setOffsetY(clampedY - baseY);
    }

    /**
     * Moves the dragged image to the other side once its center crosses the book center. The x
     * offset is rebuilt against the destination page's width and layout so the image keeps its
     * absolute left edge. The y offset is kept, and the result is clamped on the new side. The
     * image goes last in the destination order: one more than the largest orderIndex there, or 0
     * if that side is empty.
     */
    private void tryMoveImageBetweenPages() {
        if (draggingBlockId == null) return;
        V2SpreadData spread = spreads.get(currentSpread);
        if (spread == null) return;

        V2ContentBlock block = getBlock(draggingBlockId, draggingLeft);
        if (block == null) return;

        int srcPageX = draggingLeft ? leftPageX : rightPageX;
        int srcPageW = draggingLeft ? leftPageW : rightPageW;
        float wr = Math.max(MIN_WIDTH_RATIO, Math.min(MAX_WIDTH_RATIO, block.getWidthRatio() > 0 ? block.getWidthRatio() : 0.5f));
        int imgW = (int)(srcPageW * wr);
        int srcLayoutX;
        switch (block.getLayout()) {
            case FLOAT_LEFT: srcLayoutX = srcPageX; break;
            case FLOAT_RIGHT: srcLayoutX = srcPageX + srcPageW - imgW; break;
            default: srcLayoutX = srcPageX + (srcPageW - imgW) / 2; break;
        }

        int imgCenterX = srcLayoutX + (int)block.getOffsetX() + imgW / 2;
        int bookCenterX = (leftPageX + leftPageW + rightPageX) / 2;

        boolean shouldMoveRight = draggingLeft && imgCenterX > bookCenterX;
        boolean shouldMoveLeft = !draggingLeft && imgCenterX < bookCenterX;

        if (shouldMoveRight || shouldMoveLeft) {
            List<V2ContentBlock> srcList = draggingLeft ? spread.getLeftBlocks() : spread.getRightBlocks();
            List<V2ContentBlock> dstList = draggingLeft ? spread.getRightBlocks() : spread.getLeftBlocks();

            // текст, который сейчас набирается на исходной странице, остаётся в своём блоке
            if (textEditing && editingLeft == draggingLeft && srcList.indexOf(block) < editingBlockIdx) editingBlockIdx--;
            srcList.remove(block);

            int dstPageX = draggingLeft ? rightPageX : leftPageX;
            int dstPageW = draggingLeft ? rightPageW : leftPageW;
            int dstImgW = (int)(dstPageW * wr);
            int dstLayoutX;
            switch (block.getLayout()) {
                case FLOAT_LEFT: dstLayoutX = dstPageX; break;
                case FLOAT_RIGHT: dstLayoutX = dstPageX + dstPageW - dstImgW; break;
                default: dstLayoutX = dstPageX + (dstPageW - dstImgW) / 2; break;
            }

            int currentAbsX = srcLayoutX + (int)block.getOffsetX();
            block.setOffsetX(currentAbsX - dstLayoutX);

            // orderIndex — находим максимальный существующий в dstList и ставим +1
            int maxOrder = 0;
            for (V2ContentBlock b : dstList) {
                maxOrder = Math.max(maxOrder, b.getOrderIndex() + 1);
            }
            block.setOrderIndex(maxOrder);

            dstList.add(block);

            clampImageOffset(block, !draggingLeft);
            needsRerender = true;
        }
    }

    /**
     * Ends a resize or drag; the new values already live in the block, so nothing else needs
     * storing.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (resizing && button == 0) {
            resizing = false;
            return true;
        }
        if (dragging && button == 0) {
            dragging = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes one overlay per press: tutorial first, then menu, then drop chooser. With
        // none open it closes the screen, which saves.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (showingTutorial) { showingTutorial = false; return true; }
            if (showContextMenu) { showContextMenu = false; return true; }
            if (showDropChoice) { showDropChoice = false; pendingImage = null; pendingBase64 = null; return true; }
            method_25419(); return true;
        }
        // Keys edit the raw content at cursorPos and return true even when nothing changes, so the
        // parent does not see them. Example: content "abc" with the cursor at 2 and Backspace
        // gives "ac" with the cursor at 1.
        if (canEdit && textEditing) {
            V2ContentBlock block = getEditingBlock(editingLeft);
            // Without a text block to edit, keys go to the parent handler.
            if (block == null || !block.isText()) return super.method_25404(keyCode, scanCode, modifiers);
            String content = block.getContent()!=null ? block.getContent() : "";
            switch (keyCode) {
                case GLFW.GLFW_KEY_BACKSPACE:
                    if (cursorPos>0) { block.setContent(content.substring(0,cursorPos-1)+content.substring(cursorPos)); cursorPos--; needsRerender=true; } return true;
                case GLFW.GLFW_KEY_DELETE:
                    if (cursorPos<content.length()) { block.setContent(content.substring(0,cursorPos)+content.substring(cursorPos+1)); needsRerender=true; } return true;
                case GLFW.GLFW_KEY_LEFT:
                    if (cursorPos>0) { cursorPos--; needsRerender=true; } return true;
                case GLFW.GLFW_KEY_RIGHT:
                    if (cursorPos<content.length()) { cursorPos++; needsRerender=true; } return true;
                case GLFW.GLFW_KEY_HOME: cursorPos=0; needsRerender=true; return true;
                case GLFW.GLFW_KEY_END: cursorPos=content.length(); needsRerender=true; return true;
                case GLFW.GLFW_KEY_ENTER:
                    // Enter stores a '\n', which renderPageBlocks turns into a new raw line.
                    block.setContent(content.substring(0,cursorPos)+"\n"+content.substring(cursorPos)); cursorPos++; needsRerender=true; return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (canEdit && textEditing) {
            V2ContentBlock block = getEditingBlock(editingLeft);
            if (block != null && block.isText()) {
                String content = block.getContent()!=null ? block.getContent() : "";
                // At the limit, the character is swallowed rather than passed on.
                if (content.length() >= MAX_TEXT_LENGTH) return true;
                block.setContent(content.substring(0,cursorPos)+chr+content.substring(cursorPos));
                cursorPos++; needsRerender=true; return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Returns the first recorded image containing the point, bounds inclusive, in layout order.
     */
    private RenderedImageInfo findImageAt(int mx, int my) {
        for (RenderedImageInfo ri : renderedImages)
            if (mx >= ri.x && mx <= ri.x + ri.w && my >= ri.y && my <= ri.y + ri.h) return ri;
        return null;
    }

    /**
     * Rebuilds each recorded image's toolbar from drawImageToolbar's geometry and returns the
     * button under the point, with its index as the action code.
     */
    private ToolbarHit findToolbarHit(int mx, int my) {
        int totalW = TB_LABELS.length * TB_BTN_W + (TB_LABELS.length - 1) * TB_GAP;
        for (RenderedImageInfo ri : renderedImages) {
            int startX = ri.x + (ri.w - totalW) / 2;
            int startY = ri.y + ri.h + 2;
            if (my >= startY && my <= startY + TB_BTN_H) {
                for (int i = 0; i < TB_LABELS.length; i++) {
                    int bx = startX + i * (TB_BTN_W + TB_GAP);
                    if (mx >= bx && mx <= bx + TB_BTN_W)
                        return new ToolbarHit(ri.blockId, ri.isLeft, i);
                }
            }
        }
        return null;
    }

    private static class ToolbarHit {
        String blockId; boolean isLeft; int btnIndex;
        ToolbarHit(String b, boolean l, int i) { blockId=b; isLeft=l; btnIndex=i; }
    }

    private void applyToolbarAction(ToolbarHit hit) { applyBlockAction(hit.blockId, hit.isLeft, hit.btnIndex); }

    /**
     * Action 3 removes every block with the id from that side; actions 0 to 2 set the layout of
     * the first match. When deleting on the editing side, removing the edited block ends editing,
     * and removing an earlier block shifts editingBlockIdx down by one, for example from 2 to 1.
     */
    private void applyBlockAction(String blockId, boolean isLeft, int action) {
        V2SpreadData spread = spreads.get(currentSpread);
        if (spread == null) return;
        List<V2ContentBlock> blocks = isLeft ? spread.getLeftBlocks() : spread.getRightBlocks();
        if (action == 3) {
            // Если удаляемый блок — тот, который сейчас редактируется, выходим из режима
            if (textEditing && editingLeft == isLeft) {
                // Находим индекс удаляемого блока в списке
                int delIdx = -1;
                for (int i = 0; i < blocks.size(); i++) {
                    if (blocks.get(i).getBlockId().equals(blockId)) { delIdx = i; break; }
                }
                if (delIdx >= 0 && delIdx == editingBlockIdx) {
                    textEditing = false;
                } else if (delIdx >= 0 && delIdx < editingBlockIdx) {
                    // Блок перед редактируемым — сдвигаем индекс
                    editingBlockIdx--;
                }
            }
            blocks.removeIf(bx -> bx.getBlockId().equals(blockId));
        } else {
            V2ContentBlock.LayoutMode mode = switch (action) {
                case 0 -> V2ContentBlock.LayoutMode.BLOCK;
                case 1 -> V2ContentBlock.LayoutMode.FLOAT_LEFT;
                case 2 -> V2ContentBlock.LayoutMode.FLOAT_RIGHT;
                default -> null;
            };
            if (mode != null) {
                for (V2ContentBlock b : blocks) if (b.getBlockId().equals(blockId)) { b.setLayout(mode); break; }
            }
        }
        needsRerender = true;
    }

    /**
     * Hot zones are 8 pixels, 2 more than the drawn handles; corner indices match resizeCorner.
     */
    private ResizeHit findResizeCorner(int mx, int my) {
        int s = 8;
        for (RenderedImageInfo ri : renderedImages) {
            int[] cxs = {ri.x, ri.x+ri.w-s, ri.x, ri.x+ri.w-s};
            int[] cys = {ri.y, ri.y, ri.y+ri.h-s, ri.y+ri.h-s};
            for (int i = 0; i < 4; i++)
                if (mx>=cxs[i] && mx<=cxs[i]+s && my>=cys[i] && my<=cys[i]+s)
                    return new ResizeHit(ri.blockId, ri.isLeft, i);
        }
        return null;
    }
    private static class ResizeHit { String blockId; boolean isLeft; int corner;
        ResizeHit(String b, boolean l, int c) { blockId=b; isLeft=l; corner=c; } }

    /**
     * Clicks outside the page rectangle are ignored. The nearest recorded line on the same side is
     * taken, and a point inside a line's 11 pixels wins at once. The cursor goes to the nearest
     * character boundary: with prefix widths 0, 6, 12 and 18 and a click 10 pixels in, boundary 2
     * is chosen since 12 - 10 < 10 - 6. A click past the line end gives the line's length. Without
     * a usable line, the first empty text block is used; otherwise a new one is appended.
     */
    private void handleTextClick(int mx, int my, boolean isLeft) {
        int pageX = isLeft ? leftPageX : rightPageX;
        int pageW = isLeft ? leftPageW : rightPageW;
        if (mx < pageX || mx > pageX + pageW || my < pageTopY || my > pageBottomY) return;

        V2SpreadData spread = spreads.get(currentSpread);
        if (spread == null) return;
        List<V2ContentBlock> blocks = isLeft ? spread.getLeftBlocks() : spread.getRightBlocks();

        // Ищем ближайшую отрисованную строку (renderedTextLines) по Y-координате.
        // Строка хранит индекс блока и charOffset от начала content этого блока.
        int lineH = 11;
        RenderedTextLine bestLine = null;
        int bestDist = Integer.MAX_VALUE;
        for (RenderedTextLine rtl : renderedTextLines) {
            if (rtl.isLeft != isLeft) continue;
            if (my >= rtl.y && my < rtl.y + lineH) { bestLine = rtl; bestDist = 0; break; }
            int dist = Math.min(Math.abs(my - rtl.y), Math.abs(my - (rtl.y + lineH)));
            if (dist < bestDist) { bestDist = dist; bestLine = rtl; }
        }

        if (bestLine != null && bestLine.blockIdx >= 0 && bestLine.blockIdx < blocks.size()) {
            V2ContentBlock block = blocks.get(bestLine.blockIdx);
            if (block.isText()) {
                String content = block.getContent() != null ? block.getContent() : "";
                // charOffset — абсолютный от начала block content
                int clickOffset = 0;
                // Offsets are clamped to the current content length, in case the text changed
                // after the line was recorded.
                int safeStart = Math.min(bestLine.charOffset, content.length());
                int safeEnd = Math.min(bestLine.charOffset + bestLine.charLen, content.length());
                String lineText = content.substring(safeStart, safeEnd);
                float relX = mx - bestLine.x;
                // Определяем ближайший символ через textRenderer
                for (int i = 0; i <= lineText.length(); i++) {
                    float w = this.field_22793.method_1727(lineText.substring(0, i));
                    if (w >= relX) {
                        if (i > 0) {
                            float prevW = this.field_22793.method_1727(lineText.substring(0, i - 1));
                            clickOffset = (relX - prevW < w - relX) ? (i - 1) : i;
                        } else {
                            clickOffset = 0;
                        }
                        break;
                    }
                    clickOffset = i;
                }
                textEditing = true; editingLeft = isLeft; editingBlockIdx = bestLine.blockIdx;
                cursorPos = Math.min(safeStart + clickOffset, content.length());
                needsRerender = true;
                return;
            }
        }

        // Fallback: ищем пустой текстовый блок
        for (int ix = 0; ix < blocks.size(); ix++) {
            V2ContentBlock b = blocks.get(ix);
            if (b.isText() && (b.getContent() == null || b.getContent().isEmpty())) {
                textEditing = true; editingLeft = isLeft; editingBlockIdx = ix; cursorPos = 0;
                needsRerender = true; return;
            }
        }

        // Создаём новый текстовый блок
        V2ContentBlock newBlock = new V2ContentBlock();
        newBlock.setBlockId(UUID.randomUUID().toString());
        newBlock.setType(V2ContentBlock.BlockType.TEXT);
        newBlock.setContent("");
        newBlock.setLayout(V2ContentBlock.LayoutMode.BLOCK);
        newBlock.setWidthRatio(1.0f);
        newBlock.setAspectRatio(0.0f);
        newBlock.setOrderIndex(blocks.size());
        blocks.add(newBlock);
        textEditing = true; editingLeft = isLeft; editingBlockIdx = blocks.size() - 1; cursorPos = 0;
        needsRerender = true;
    }

    /**
     * Searches only the open spread and one side; returns null when the block is absent.
     */
    private V2ContentBlock getBlock(String blockId, boolean isLeft) {
        V2SpreadData spread = spreads.get(currentSpread);
        if (spread == null) return null;
        for (V2ContentBlock b : (isLeft ? spread.getLeftBlocks() : spread.getRightBlocks()))
            if (b.getBlockId().equals(blockId)) return b;
        return null;
    }

    @Override public boolean method_25421() { return false; }

    /**
     * x and y are the final drawn position, offset included. baseY is the flow y before the
     * offset, used by clampImageOffset.
     */
    private static class RenderedImageInfo {
        String blockId; boolean isLeft; int x, y, w, h, baseY;
        RenderedImageInfo(String id, boolean left, int x, int y, int w, int h) {
            this.blockId=id; this.isLeft=left; this.x=x; this.y=y; this.w=w; this.h=h;
        }
    }

    /**
     * Offsets are in content characters, format prefix included; x is where drawing starts after
     * centering.
     */
    private static class RenderedTextLine {
        boolean isLeft; int blockIdx, charOffset, charLen, y, w; float x;
        RenderedTextLine(boolean isLeft, int blockIdx, int charOffset, int charLen, float x, int y, int w) {
            this.isLeft=isLeft; this.blockIdx=blockIdx; this.charOffset=charOffset; this.charLen=charLen;
            this.x=x; this.y=y; this.w=w;
        }
    }
}
