/*
 * Editable multi-line text field that keeps its text in a StringBuilder with a cursor index, wraps
 * lines by measured pixel width and caps the line count at maxLines. Key presses (method_25404)
 * handle clipboard, deletion, cursor movement and Enter, and typed characters (method_25400) are
 * inserted and then wrapped. autoWrapText inserts at most one break per call, so paste repeats it
 * until the text stops changing and then trims. All input is ignored unless the focus flag is set,
 * and drawing is left to the owning screen.
 */
package com.daldelin.custombook.gui;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_6379;
import net.minecraft.class_6382;

import org.lwjgl.glfw.GLFW;

public class MultilineTextWidget implements class_364, class_4068, class_6379 {
    private final class_327 textRenderer;
    private final int x;
    private final int y;
    private final int width;
    private final int maxLines;
    private final int lineHeight;

    /**
     * Kept within 0..text.length() by every editing path.
     */
    private StringBuilder text;
    private int cursorPos;
    private boolean focused;  // フォーカス状態（テキスト入力受付の可否）

    public MultilineTextWidget(class_327 textRenderer, int x, int y, int width, int maxLines, int lineHeight) {
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.maxLines = maxLines;
        this.lineHeight = lineHeight;
        this.text = new StringBuilder();
        this.cursorPos = 0;
        this.focused = false;
    }

    public void setText(String text) {
        this.text = new StringBuilder(text != null ? text : "");
        // The cursor moves to the end, and no wrapping or limits are applied to the new text.
        this.cursorPos = this.text.length();
    }

    public String getText() {
        return text.toString();
    }

    // Element の実装メソッド
    @Override
    public boolean method_25370() {
        return focused;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public void setCursorPosition(int position) {
        // Clamped into range, e.g. -3 becomes 0 and 50 with a 10-character text becomes 10.
        cursorPos = Math.max(0, Math.min(position, text.length()));
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    // Drawable の実装メソッド
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // 描画はGUI画面側で行う
    }

    // キーボードイベントの処理
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // フォーカスがない場合は入力を無視
        if (!focused) return false;

        // Ctrl+V (ペースト) の処理
        if (keyCode == GLFW.GLFW_KEY_V && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            // The Ctrl test is a bitmask check, so Ctrl with Shift or Alt also pastes.
            pasteFromClipboard();
            return true;
        }

        // Ctrl+C (コピー) の処理
        if (keyCode == GLFW.GLFW_KEY_C && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            copyToClipboard();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursorPos > 0) {
                // At position 0 nothing is deleted, but the key is still reported as handled.
                text.deleteCharAt(cursorPos - 1);
                cursorPos--;
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (cursorPos < text.length()) {
                // Removes the character after the cursor, which stays in place.
                text.deleteCharAt(cursorPos);
            }
            return true;
        }

        // カーソル移動
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            if (cursorPos > 0) cursorPos--;
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            if (cursorPos < text.length()) cursorPos++;
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_UP) {
            moveCursorVertically(-1);
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            moveCursorVertically(1);
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            // The -1 limit keeps trailing empty lines, so "ab\n" counts as 2 lines; with maxLines
            // 2 this Enter is swallowed.
            if (text.toString().split("\n", -1).length >= maxLines) return true; // 最大行数なら改行を拒否
            text.insert(cursorPos, '\n');
            cursorPos++;
            return true;
        }

        // Any other key returns false so the caller can handle it.
        return false;
    }

    private void pasteFromClipboard() {
        try {
            java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
            java.awt.datatransfer.Clipboard clipboard = toolkit.getSystemClipboard();

            String clipboardText = (String) clipboard.getData(java.awt.datatransfer.DataFlavor.stringFlavor);

            // getData throws when the clipboard holds no string; the catch below swallows it.
            // Carriage returns and tabs are stripped, but newlines are kept.
            if (clipboardText != null && !clipboardText.isEmpty()) {
                // 復帰文字とタブを除去
                clipboardText = clipboardText.replaceAll("[\\r\\t]", "");

                // ペースト位置に文字列を挿入
                text.insert(cursorPos, clipboardText);
                // The cursor ends up just after the pasted text.
                cursorPos += clipboardText.length();

                // 1. 自動折り返し
                String beforeWrap;
                // Each autoWrapText pass breaks only the first over-wide line, so passes repeat
                // until the text is unchanged, and trimTextToLimits then enforces width and line
                // count.
                do {
                    beforeWrap = text.toString();
                    autoWrapText();
                } while (!beforeWrap.equals(text.toString()));

                // 2. テキスト長が上限を超えていないかチェック
                trimTextToLimits();

                // カーソル位置を有効範囲に制限
                cursorPos = Math.min(cursorPos, text.length());
            }
        } catch (Exception e) {
            // クリップボード操作失敗は無視
        }
    }
    private void copyToClipboard() {
        try {
            // The whole text is copied, and when it is empty the clipboard is left unchanged.
            String textToCopy = text.toString();
            if (!textToCopy.isEmpty()) {
                java.awt.datatransfer.StringSelection stringSelection =
                        new java.awt.datatransfer.StringSelection(textToCopy);
                java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
                java.awt.datatransfer.Clipboard clipboard = toolkit.getSystemClipboard();
                clipboard.setContents(stringSelection, stringSelection);
            }
        } catch (Exception e) {
            // クリップボード操作失敗は無視
        }
    }
    /**
     * Rebuilds the text from at most the first maxLines lines, dropping characters from the end of
     * each line until it fits the width.
     */
    private void trimTextToLimits() {
        // テキストを行ごとに分割
        String[] lines = text.toString().split("\n", -1);
        StringBuilder trimmedText = new StringBuilder();

        // 最大行数を超えないように切り取り
        for (int i = 0; i < Math.min(lines.length, maxLines); i++) {
            String line = lines[i];

            // 行が幅を超えている場合は切り取る
            while (textRenderer.method_1727(line) > width && line.length() > 1) {
                // The loop stops at one character, so a single too-wide character survives.
                line = line.substring(0, line.length() - 1);
            }

            if (i > 0) {
                trimmedText.append("\n");
            }
            trimmedText.append(line);
        }

        text = new StringBuilder(trimmedText);

        // カーソル位置を有効範囲に調整
        cursorPos = Math.min(cursorPos, text.length());
    }



    // 垂直方向のカーソル移動
    private void moveCursorVertically(int direction) {
        // 現在のカーソル位置から行と列を計算
        String[] lines = text.toString().split("\n", -1);
        int currentLine = 0;
        int charsBeforeLine = 0;

        // 現在の行を求める
        for (int i = 0; i < lines.length; i++) {
            if (charsBeforeLine + lines[i].length() >= cursorPos) {
                currentLine = i;
                break;
            }
            charsBeforeLine += lines[i].length() + 1; // +1 for '\n'
        }

        int posInLine = cursorPos - charsBeforeLine;
        // Moving above the first line or below the last leaves the cursor where it is.
        int targetLine = currentLine + direction;

        // 移動先の行が存在する場合
        if (targetLine >= 0 && targetLine < lines.length) {
            // 移動先行の直前までの文字数を計算
            int newPos = 0;
            for (int i = 0; i < targetLine; i++) {
                newPos += lines[i].length() + 1; // +1 for '\n'
            }
            // The column is clamped to the target line's length; from the example above, moving up
            // lands at 0+min(1,2)=1.
            newPos += Math.min(posInLine, lines[targetLine].length());
            cursorPos = newPos;
        }
    }

    // キーボード入力の処理
    public boolean method_25400(char chr, int modifiers) {
        // フォーカスがない場合は入力を無視
        if (!focused) return false;

        // 行数チェック：既に最大行に達している場合
        String[] currentLines = text.toString().split("\n", -1);
        // At the line limit, a character that would widen the cursor's line past the width is
        // refused, since wrapping would add a line beyond maxLines.
        if (currentLines.length >= maxLines) {
            // カーソルのある行に文字を足すと幅を超えるかチェック（折り返しで行数が上限を超えるため）
            String cursorLine = currentLines[text.substring(0, cursorPos).split("\n", -1).length - 1];
            if (textRenderer.method_1727(cursorLine + chr) > width) {
                // 幅を超えるため入力を拒否
                return true; // 拒否したことを示すためtrueを返す
            }
        }

        // 文字を挿入
        text.insert(cursorPos, chr);
        cursorPos++;

        // 自動改行処理
        autoWrapText();

        // An accepted or refused character both return true.
        return true;
    }

    // 改行位置を見つける
    private int findWrapPosition(String line) {
        // 行の幅が制限を超えているかチェック
        if (textRenderer.method_1727(line) <= width) {
            // Returns -1 when the line fits; otherwise it returns the longest fitting prefix
            // length, but never less than 1.
            return -1; // 改行不要
        }

        // 改行位置を見つける - 単語ごとではなく文字ごとに測定
        for (int i = 1; i <= line.length(); i++) {
            String partial = line.substring(0, i);
            // With 3-pixel characters and width 10, "abcd" first exceeds the width at i=4 (12 px),
            // so the break is at 3.
            if (textRenderer.method_1727(partial) > width) {
                // 一文字分戻して改行位置とする
                return Math.max(1, i - 1);
            }
        }

        // 改行位置が見つからない場合
        return -1;
    }

    // 自動テキスト折り返し
    private void autoWrapText() {
        // At most one newline is inserted, at the first over-wide line, and then the text is cut
        // back to maxLines lines.
        String[] lines = text.toString().split("\n", -1);

        // 最初に幅を超える行を見つけて改行を入れる
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int wrapPos = findWrapPosition(line);

            if (wrapPos > 0) {
                // 改行が必要な場合
                int globalPos = 0;
                // この行より前の位置を計算
                for (int j = 0; j < i; j++) {
                    globalPos += lines[j].length() + 1; // +1 for '\n'
                }
                globalPos += wrapPos;

                if (globalPos < text.length()) {
                    // 改行を挿入
                    text.insert(globalPos, '\n');

                    // カーソル位置も調整（カーソルが改行位置より後にある場合は+1）
                    if (cursorPos > globalPos) {
                        // A cursor exactly at the break stays at the end of the first part.
                        cursorPos++;
                    }
                }
                break;
            }
        }

        // 行数制限を確認
        String[] newLines = text.toString().split("\n", -1);

        if (newLines.length > maxLines) {
            // 最大行数を超えた部分を削除
            int validLength = 0;
            // Adds up the first maxLines line lengths plus the newlines between them, so deletion
            // also drops the newline that started the extra line.
            for (int i = 0; i < maxLines; i++) {
                validLength += newLines[i].length();
                if (i < maxLines - 1) validLength++; // +1 for '\n' between lines
            }

            if (validLength < text.length()) {
                text.delete(validLength, text.length());
                cursorPos = Math.min(cursorPos, text.length());
            }
        }
    }

    @Override
    public class_6379.class_6380 method_37018() {
        // Reports a FOCUSED narration state while focused and NONE otherwise.
        return focused ? class_6379.class_6380.field_33786 : class_6379.class_6380.field_33784; // FOCUSED : NONE
    }

    @Override
    public void method_37020(class_6382 builder) {
        // ナレーション処理は省略
    }

    // 座標の取得
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
