/*
 * Records, beside iText's own extraction, the box of each character drawn on a page in two
 * parallel lists sharing one index, so a match offset in the text is also the index of its first
 * box. After the parser has sent a page through renderText, GetTextLocations finds each occurrence
 * of a string, overlapping ones included, and merges the boxes of its characters into one
 * rectangle.
 */
package co.com.garribex.sign.pdf;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.parser.LocationTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.util.ArrayList;
import java.util.List;

/**
 * Text extraction that also records where each character of the page is drawn, to find the
 * rectangle of a text.
 */
public class LocTextExtractionStrategy extends LocationTextExtractionStrategy {

    /**
     * Grows with cajas one char and one box at a time, so both always have the same length.
     */
    private final StringBuilder texto = new StringBuilder();
    private final List<Rectangle> cajas = new ArrayList<Rectangle>();
    private float undercontentCharacterSpacing;
    private float undercontentHorizontalScaling;

    public void setUndercontentCharacterSpacing(float undercontentCharacterSpacing) {
        this.undercontentCharacterSpacing = undercontentCharacterSpacing;
    }

    public void setUndercontentHorizontalScaling(float undercontentHorizontalScaling) {
        this.undercontentHorizontalScaling = undercontentHorizontalScaling;
    }

    @Override
    public void renderText(TextRenderInfo renderInfo) {
        super.renderText(renderInfo);
        for (TextRenderInfo caracter : renderInfo.getCharacterRenderInfos()) {
            // Descent start and ascent end give the lower-left and upper-right corners of the
            // glyph in user space.
            Vector inferior = caracter.getDescentLine().getStartPoint();
            Vector superior = caracter.getAscentLine().getEndPoint();
            // A glyph whose text holds several chars, such as a ligature, gives each char the same
            // box, keeping both lists aligned.
            for (char c : caracter.getText().toCharArray()) {
                texto.append(c);
                cajas.add(new Rectangle(inferior.get(Vector.I1), inferior.get(Vector.I2), superior.get(Vector.I1), superior.get(Vector.I2)));
            }
        }
    }

    /** One rectangle (left, bottom, right, top of the matched characters) per occurrence, in page order. */
    public List<Rectangle> GetTextLocations(String buscado) {
        List<Rectangle> ubicaciones = new ArrayList<Rectangle>();
        // Restarting at i + 1 also reports overlapping matches: "aa" in "aaa" gives offsets 0 and
        // 1. An empty search string yields no rectangles instead of looping.
        for (int i = texto.indexOf(buscado); i >= 0 && !buscado.isEmpty(); i = texto.indexOf(buscado, i + 1)) {
            Rectangle caja = new Rectangle(cajas.get(i));
            // Holds the remaining characters of the match; a one-char match has none and keeps its
            // own box. For "ab" at offset 3, box 3 widens by box 4 to the smaller left and bottom
            // and the larger right and top.
            for (Rectangle siguiente : cajas.subList(i + 1, i + buscado.length())) {
                caja = new Rectangle(Math.min(caja.getLeft(), siguiente.getLeft()), Math.min(caja.getBottom(), siguiente.getBottom()),
                        Math.max(caja.getRight(), siguiente.getRight()), Math.max(caja.getTop(), siguiente.getTop()));
            }
            ubicaciones.add(caja);
        }
        return ubicaciones;
    }
}
