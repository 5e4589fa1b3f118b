package game;

public final class TowerScene extends SceneView {
    public int[][] sceneTable;
}
