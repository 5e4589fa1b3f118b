package game;

public final class MazeScene extends SceneView {
    public int[][] sceneTable;
}
