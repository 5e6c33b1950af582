package com.itextpdf.text.pdf;

import com.itextpdf.text.Rectangle;

/**
 * One visible signature of the project (not part of iText): field name, image, rectangle, the
 * pages it goes on, whether the image must load, its text and rendering mode.
 */
public class ImageSettings {

    private final String fieldName;
    private final byte[] image;
    private final Rectangle rectangle;
    private final int[] pages;
    private final boolean imageValidation;
    private final String text;
    private final PdfSignatureAppearance.RenderingMode renderingMode;

    public ImageSettings(String fieldName, byte[] image, Rectangle rectangle, int page, boolean imageValidation, String text, PdfSignatureAppearance.RenderingMode renderingMode) {
        this(fieldName, image, rectangle, new int[]{page}, imageValidation, text, renderingMode);
    }

    public ImageSettings(String fieldName, byte[] image, Rectangle rectangle, int[] pages, boolean imageValidation, String text, PdfSignatureAppearance.RenderingMode renderingMode) {
        this.fieldName = fieldName;
        this.image = image;
        this.rectangle = rectangle;
        this.pages = pages;
        this.imageValidation = imageValidation;
        this.text = text;
        this.renderingMode = renderingMode;
    }

    /** With several pages each field is named by the entry's name plus the page number. */
    public String getFieldName(int page) {
        return pages.length > 1 ? fieldName + page : fieldName;
    }

    public byte[] getImage() {
        return image;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public int[] getPages() {
        return pages;
    }

    public boolean isImageValidation() {
        return imageValidation;
    }

    public String getText() {
        return text;
    }

    public PdfSignatureAppearance.RenderingMode getRenderingMode() {
        return renderingMode;
    }
}
