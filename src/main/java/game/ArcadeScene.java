package game;

public final class ArcadeScene extends SceneView {
    public int[][] sceneTable;
}
