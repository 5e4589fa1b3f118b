package game;

public final class PuzzleScene extends SceneView {
    public int[][] sceneTable;
}
