/*
 * Pairs a level kind with a map code; applyKind loads that kind into the shared board.
 */
package net.dalremex.midp.bobby;

public class MapKey
{
  static MapKey current;
  int kind;
  int code;

  public MapKey(int kind, int code)
  {
    this.kind = kind;
    this.code = code;
  }

  public void applyKind()
  {
      GameCanvas.board.loadLevel(this.kind);
  }
}
