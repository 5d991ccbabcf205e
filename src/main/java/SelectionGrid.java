/*
 * Shows a scrollable table of rich-text cells with a movable highlight, and turns the chosen
 * cell's action into a posted game command. loadLayout parses a layout string once into options,
 * an optional header and the cell grid. paint first nudges the scroll toward the selection, then
 * draws the background, header, highlight, grid lines, cells and arrows. handleKey moves the
 * selection with wraparound; on confirm or cancel it posts a command and removes this grid from
 * the scene's screen list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SelectionGrid implements Screen {
    private int rowCount;
    private int colCount;
    private RichTextLayout[][] cells;

    private int[] colWidths;
    /**
     * Starts at the font line height and grows to the tallest cell while loading.
     */
    private int rowHeight = GameCore.lineHeight;
    /**
     * scrollY never rises above zero; scrollX can be positive when a narrow table is centred.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Row-major cell index: row = selected / colCount, column = selected % colCount.
     */
    private int selected;
    private int background = -1;
    private RichTextLayout header;

    // callback prefix
    private String actionPrefix = "";

    /**
     * Holds the array from Choices.create; paint uses entries 1 and 3.
     */
    public String[] softKeys;
    private char align = 'l';
    private boolean rowMode;
    private int totalWidth;
    private boolean noFocus = false;
    private boolean skipFirst = false;
    private boolean showLines = true;

    public int headerHeight;

    /**
     * Reads options in parentheses from index 6 up to the first '>', then an optional header
     * ending at '|', then rows split by '/' whose cells are split by '|'. Returns false, leaving
     * the grid unset, unless (cells:) gave nonzero rows and columns.
     */
    public final boolean loadLayout(String layoutStr) {
        boolean result = false;
        int bodyEnd = layoutStr.indexOf('>');

        // If no ')' is found, indexOf returns -1, so pos becomes 0 and the loop ends.
        for (int pos = 6; (pos > 0) && (pos < bodyEnd); pos = layoutStr.indexOf(")", pos) + 1) {
            if (layoutStr.startsWith("(c:", pos)) {
                String cmds = layoutStr.substring(pos + 3, layoutStr.indexOf(')', pos));
                int delim = cmds.indexOf('|');
                softKeys = Choices.create(cmds.substring(0, delim), cmds.substring(delim + 1));
            }

            // total cell
            else if (layoutStr.startsWith("(cells:", pos)) {

                String cmd = layoutStr.substring(pos + 7, layoutStr.indexOf(")", pos));
                int starPos = cmd.indexOf('*');
                rowCount = Integer.parseInt(cmd.substring(0, starPos));
                colCount = Integer.parseInt(cmd.substring(starPos + 1));

                // (cells:R*C) must come before (spl:), (sel:) and (noFirst), which use the arrays
                // and sizes set here; before it, any (sel:) value would clamp to -1.
                cells = new RichTextLayout[rowCount][colCount];
                colWidths = new int[colCount];

                // default width
                for (int x = 0; x < colWidths.length; x++) {
                    colWidths[x] = GameCore.charWidth * 2;
                }

            }
            // action prefix
            else if (layoutStr.startsWith("(x:", pos)) {
                actionPrefix = layoutStr.substring(pos + 3, layoutStr.indexOf(')', pos));
            }
            // default selection
            else if (layoutStr.startsWith("(sel:", pos)) {
                selected = Integer.parseInt(layoutStr.substring(pos + 5, layoutStr.indexOf(")", pos)));
                if (selected > rowCount * colCount - 1) {
                    selected = rowCount * colCount - 1;
                }
            }
            // text align
            else if (layoutStr.startsWith("(align:", pos)) {
                // Only 'r' and 'c' change drawing; any other character leaves cells left-aligned.
                align = layoutStr.charAt(pos + 7);
            }
            // split
            else if (layoutStr.startsWith("(spl:", pos)) {
                String cmd = layoutStr.substring(pos + 5, layoutStr.indexOf(")", pos));
                int starPos = cmd.indexOf('*');
                int colNo = Integer.parseInt(cmd.substring(0, starPos));
                int width = Integer.parseInt(cmd.substring(starPos + 1));
                // Each unit is half a character width: with 12-pixel characters, (spl:1*5) makes
                // column 1 30 pixels wide, and the default equals a width of 4.
                colWidths[colNo] = GameCore.charWidth * width / 2;
            }
            // by row
            else if (layoutStr.startsWith("(row)", pos)) {
                rowMode = true;
            }
            // no  focus
            else if (layoutStr.startsWith("(noFocus)", pos)) {
                noFocus = true;
            }
            // skip the first row
            else if (layoutStr.startsWith("(noFirst)", pos)) {
                skipFirst = true;
                // Only a selection of exactly 0 is moved, and it goes to the first cell of the
                // second row.
                if (selected == 0) {
                    selected += colCount;
                }
            }
            // noline
            else if (layoutStr.startsWith("(noline)", pos)) {
                showLines = false;
            }
            // background
            else if (layoutStr.startsWith("(bg)", pos)) {
                background = -1;
            }
        }

        if ((colCount != 0) && (rowCount != 0)) {
            result = true;
            totalWidth = 0;
            for (int i = 0; i < colWidths.length; i++) {
                totalWidth += colWidths[i];
            }
            if (totalWidth < GameCore.screenWidth) {
                // Centres a narrow table: a 100-pixel table on a 240-pixel screen starts at x =
                // 70.
                scrollX = GameCore.screenWidth / 2 - totalWidth / 2;
            }

            // load header
            int contentStart = bodyEnd + 1;

            // If the text after '>' starts with "|[", there is no header. Otherwise the text up to
            // the next '|' is the header, and content resumes at that '|'.
            if (!layoutStr.startsWith("|[", bodyEnd + 1)) {
                int headerEnd = layoutStr.indexOf("|", contentStart);
                header = new RichTextLayout();
                String headerStr = layoutStr.substring(bodyEnd + 1, headerEnd);
                header.wrapText(headerStr, 0, 1000, '9', '9');
                contentStart = headerEnd;
            }

            // load cells
            Tokenizer.start(layoutStr, contentStart, "/");

            Vector rows = new Vector();

            String row;
            while ((row = Tokenizer.next()) != null) {
                rows.addElement(row);
            }

            int closePos = 0;
            // Rows beyond rowCount are ignored; rows that are missing or empty leave their cells
            // null.
            for (int y = 0; (y < rowCount) && (y < rows.size()); y++) {
                row = (String) rows.elementAt(y);
                if (row.length() > 0) {
                    // Index 1 skips the '|' that begins each row.
                    Tokenizer.start(row, 1, "|");
                    for (int x = 0; (row = Tokenizer.next()) != null; x++) {
                        // Empty pieces still advance x, leaving a null cell that draws nothing and
                        // posts nothing.
                        if (row.length() > 0) {
                            RichTextLayout newItem = new RichTextLayout();
                            // A cell written as [act]text stores act as its action and wraps only
                            // the text after ']'.
                            if (row.charAt(0) == '[') {
                                closePos = row.indexOf(']');
                                newItem.action = row.substring(1, closePos);
                                row = row.substring(closePos + 1);
                            }
                            newItem.wrapText(row, 0, 1000, '9', '9');
                            cells[y][x] = newItem;
                            if (rowHeight < newItem.lineHeight) {
                                rowHeight = newItem.lineHeight;
                            }
                        }

                        // stop after the last column
                        if (x + 1 >= colCount) {
                            break;
                        }
                    }
                }
            } // end load cells

            if (softKeys == null) {
                softKeys = Choices.create("[]{ok}确定", "[]{del}返回");
            }

        }
        return result;
    }

    /**
     * Moves the selection with wraparound and steps past the first row when skipFirst is set.
     * Confirm posts actionPrefix plus the action, cancel posts actionPrefix plus "?", and either
     * one removes this grid from the scene. Returns -1000 on every path.
     */
    public final int handleKey(int keyCode) {

        int action = GameCore.routeKey(keyCode);
        if (action == Canvas.UP) {

            if (selected >= colCount) {
                selected -= colCount;
            } else {

                // Wraps to the same column in the bottom row: on a grid of 3 rows and 4 columns, 2
                // becomes 10.
                selected = (rowCount - 1) * colCount + selected;
            }
            if ((skipFirst) && (selected < colCount)) {
                selected = (rowCount - 1) * colCount + selected;
            }
        } else if (action == Canvas.DOWN) {

            if (selected < (rowCount - 1) * colCount) {
                selected += colCount;
            } else {
                // From the bottom row, the selection wraps to the same column in the top row.
                selected = selected % colCount;
            }
            if ((skipFirst) && (selected < colCount)) {
                selected = colCount + selected;
            }

        } else if (action == Canvas.LEFT) {

            selected--;
            if (selected < 0) {
                selected = colCount * rowCount - 1;
            }

            if ((skipFirst) && (selected < colCount)) {
                // Moving left from the first cell of the second row lands on the last cell: on a
                // 3*4 grid, 4 goes to 3 and then to 11.
                selected = (rowCount - 1) * colCount + selected;
            }

        } else if (action == Canvas.RIGHT) {

            selected++;
            if (selected > colCount * rowCount - 1) {
                selected = 0;
            }
            if ((skipFirst) && (selected < colCount)) {
                // From the last cell, the selection wraps to 0 and then on to colCount.
                selected = colCount + selected;
            }
        } else if ((action == Canvas.FIRE) || (keyCode == -6)) {
            // In row mode, the first cell in the selected row that has an action decides; if the
            // row has none, the grid stays open.
            if (rowMode) {
                int selRow = selected / colCount;
                for (int i = 0; i < cells[selRow].length; i++) {
                    if ((cells[selRow][i] != null) && (cells[selRow][i].action != null)) {
                        GameCore.postCommand(actionPrefix + cells[selRow][i].action);
                        GameCore.scene.screens.removeElement(this);
                        return -1000;
                    }
                }
                return -1000;

            } else if ((cells[selected / colCount][selected % colCount] != null) && (cells[selected / colCount][selected % colCount].action != null)) {
                GameCore.postCommand(actionPrefix + cells[selected / colCount][selected % colCount].action);
                GameCore.scene.screens.removeElement(this);

            }

        } else if (keyCode == -7) { // cancel
            GameCore.postCommand(actionPrefix + "?");
            GameCore.scene.screens.removeElement(this);
        }
        return -1000;
    }

    public final byte pollState(Vector messages) {
        return 0;
    }

    /**
     * Gets the selection's on-screen position and moves the table 16 pixels per step toward it, so
     * a distant selection takes several paints to come into view.
     */
    private void adjustScroll(int selX, int selY) {


        // Scrolling back toward the start is clamped at zero; scrolling forward is not.
        if (selX < 0) {
            scrollX += 16;
            if (scrollX > 0) {
                scrollX = 0;
            }
        } else if (selX + colWidths[selected % colCount] > GameCore.screenWidth) {
            scrollX -= 16;
        }

        // selection above the visible area
        if (selY <= (header == null ? 0 : header.lineHeight) + (skipFirst ? rowHeight : 0)) {
            scrollY += 16;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }

        // selection below the visible area
        if (selY + rowHeight > GameCore.screenHeight - 22) {
            scrollY -= 16;
        }
    }

    /**
     * Left edge of column col within the table; columnOffset(colCount) equals totalWidth.
     */
    private int columnOffset(int col) {
        int result = 0;
        for (int i = 0; i < col; i++) {
            result += colWidths[i];
        }
        return result;
    }

    public final void paint(Graphics g) {

        if (background == -1) {
            GameCore.ui.drawNamed(g, "tou7", 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }


        int y = 0;
        int visibleRowCount = 0;
        headerHeight = header == null ? 0 : header.lineHeight;
        // The scroll step is applied before anything is drawn, so each paint shows the adjusted
        // position.
        adjustScroll(scrollX + columnOffset(selected % colCount), scrollY + rowHeight * (selected / colCount) + headerHeight);

        // paint head

        if ((header != null) && (scrollY >= -headerHeight)) {

            header.draw(g, 57, scrollX, scrollY, false);

        }

        // get visibleRowCount
        for (visibleRowCount = 0; visibleRowCount <= rowCount; visibleRowCount++) {
            // Counts from row 0, including rows scrolled above the screen, and keeps those ending
            // above the limit. With a 20-pixel header, 24-pixel rows, scrollY 0 and a 208-pixel
            // screen, 7 rows would reach 188 > 186, so 6 are kept.
            if ((scrollY + headerHeight + rowHeight * visibleRowCount) > GameCore.screenHeight - 22) {
                visibleRowCount--;
                break;
            }
        }

        // If every row fits, the loop ends at rowCount + 1, and this caps it.
        if (visibleRowCount > rowCount) {
            visibleRowCount = rowCount;
        }

        // paint selection bar
        int selX, selY;
        if (!noFocus) {
            selX = scrollX + columnOffset(selected % colCount);
            selY = scrollY + rowHeight * (selected / colCount) + headerHeight;

            // The highlight is drawn only when the selected row is among the counted rows.
            if (selY < scrollY + headerHeight + rowHeight * visibleRowCount) {
                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.setColor(0x21849c);
                if (rowMode) {
                    g.fillRect(scrollX, selY, totalWidth, rowHeight);
                } else {
                    g.fillRect(selX, selY, colWidths[selected % colCount], rowHeight);
                }

            }

        }

        if (showLines) {
            // paint lines
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.setColor(0xffffff);

            y = scrollY + headerHeight;
            // visibleRowCount + 1 horizontal lines bound the counted rows, and colCount + 1
            // vertical lines run along the column edges.
            for (int row = 0; row <= visibleRowCount; row++) {
                g.drawLine(scrollX, y + rowHeight * row, scrollX + totalWidth, y + rowHeight * row);
            }
            for (int i = 0; i <= colCount; i++) {
                g.drawLine(scrollX + columnOffset(i), y, scrollX + columnOffset(i), y + rowHeight * visibleRowCount);
            }
        }
        // paint cells
        y = headerHeight;
        int x = 0;
        int j = 0;
        int i;
        for (i = 0; i < cells.length; i++) {
            for (j = 0; j < cells[i].length; j++) {

                if (cells[i][j] != null) {
                    x = scrollX + columnOffset(j);

                    if (align == 'r') {
                        x += colWidths[j] - cells[i][j].lineWidth;

                    } else if (align == 'c') {
                        // For example, a 60-pixel column with a 20-pixel line shifts the text
                        // right by 20.
                        x += colWidths[j] / 2 - cells[i][j].lineWidth / 2;
                    }
                    cells[i][j].draw(g, 57, x, scrollY + y, false);

                }
            }

            // Breaking here leaves i on the last drawn row; i reaches cells.length only when every
            // row was drawn.
            y += rowHeight;
            if (header == null) {
                if (y >= rowHeight * visibleRowCount) {
                    break;
                }
            } else {
                if (y >= rowHeight * visibleRowCount + header.lineHeight) {
                    break;
                }
            }

        }   // end paint cells

        // scroll icon
        if (scrollY < 0) {
            GameCore.ui.drawArrow(g, GameCore.screenWidth - 10, GameCore.frameCount % 4, 2);
        }
        // If the last drawn row comes before the final row, more rows lie below, so the down arrow
        // shows; frameCount % 4 makes both arrows bob.
        if (i < cells.length - 1) {
            GameCore.ui.drawArrow(g, GameCore.screenWidth - 10, GameCore.screenHeight - 30 - GameCore.frameCount % 4, 3);
        }

        if (softKeys != null) {
            GameCore.ui.drawSoftKeys(g, softKeys[1], softKeys[3], false);
        }
    }
}
