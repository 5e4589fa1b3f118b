package game;

public final class ShooterScene extends SceneView {
    public int[][] sceneTable;
}
