/*
 * Holds the file path and label of one cut-out, readable only through getters.
 */
package app.sticker.core.model;

/**
 * One cell of the editor's cut objects grid: a saved cut-out file, or (empty item) the "+Add" cell.
 */
public class FaceItem {
    private String filePath;
    private String label;

    /**
     * Leaves both fields null; FaceGridAdapter never reads them at position 0.
     */
    public FaceItem() {
    }

    public FaceItem(String filePath, String label) {
        this.filePath = filePath;
        this.label = label;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getLabel() {
        return label;
    }
}
