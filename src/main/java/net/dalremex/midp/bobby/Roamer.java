/*
 * Moves a sprite over a board in fixed-point world units, where a cell is 1024 units and pos >> 10
 * gives the cell. Each frame, updateMovement clamps the velocity and computes a target.
 * updateTargets and acquireTile handle crossing into a neighbouring map. The code then queries
 * board floor layers, pushes the sprite back from floor edges, damps the velocity, projects the
 * result to isometric screen coordinates and picks an animation frame. The tile field carries a
 * pending map crossing between these steps and is cleared by the end of updateMovement. paint
 * redraws nearby board tiles over the sprite.
 */
package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.dalremex.midp.arch.Events;
import net.dalremex.midp.game.AnimatedSprite;

public class Roamer extends AnimatedSprite implements Movable {
   int posX;
   int posY;
   int boundY;
   int homeX;
   int homeY;
   int homeLayer;
   int dx;
   int dy;
   int layer;
   int counter;
   Enemy chaser = null;
   GameCanvas game;
   MapKey tile;
   int previousMapCode = GameCanvas.homeCode;
   int rise;
   /**
    * Static, so the recovery and edge-pushback behaviour is shared by every Roamer and subclass
    * instance.
    */
   static boolean recover = true;
   int targetX;
   int targetY;
   long elapsed;

   @Override
   public int getCounter() {
      return this.counter;
   }

   @Override
   public void setCounter(int counter) {
      this.counter = counter;
   }

   @Override
   public void placeAt(int cmd) {
      // Bits 12-15 of cmd give the cell X and bits 8-11 give the cell Y; for example 0x2300 places
      // the sprite at cell (2,3), which is posX 2560 and posY 3584.
      this.setCellPosition(cmd >> 12 & 15, cmd >> 8 & 15);
      this.dy = this.dx = 0;
   }

   void setCellPosition(int cell, int cellY) {
      // Adding 512 puts the position at the centre of the cell.
      this.posX = (cell * 1024) + 512;
      this.posY = (cellY * 1024) + 512;
   }

   @Override
   public void onContact(Roamer activator) {
   }

   @Override
   public int getPriority() {
      // Sorts by layer first, then by height within the cell, then by the diagonal posX+posY; for
      // example layer 1, rise 0 and position (1536,3584) give 1024 + 5120 = 6144.
      return this.layer * 1024 + 1024 * this.rise / 7 + this.posX + this.posY;
   }

   public void returnToEntry(int delta) {
      this.posY = this.homeY;
      this.posX = this.homeX;
      this.layer = this.homeLayer;
      this.dx = 0;
      this.dy = 0;
      // Unlike the position, elapsed is not reset; it accumulates the given delta.
      this.elapsed += delta;
   }

   public Roamer(Image sprite, int width, int height, GameCanvas gameCanvas) {
      super(sprite, width, height);
      this.game = gameCanvas;
      // The start and home position is the centre of cell (1,3); home layer -1 makes findFloor
      // search any layer.
      this.posX = this.homeX = 1536;
      this.posY = this.homeY = 3584;
      this.boundY = 24576;
      this.homeLayer = -1;
      this.dy = this.dx = 0;
      this.move(9, 19);
   }

   public void nudge(int diffX, int diffY) {
      this.dx += diffX;
      this.dy += diffY;
   }

   /**
    * Odd i moves on the X axis (+40 for 3, -40 for 1), and even i moves on Y (+40 for 0, -40 for
    * 2). The return value is the position inside the cell scaled to 0..6, mirrored for directions
    * 1 and 2. For example, posX 1300 gives 9100 >> 10 = 8, and 8 % 7 = 1; for i=1 that becomes 7-2
    * = 5.
    */
   int moveOnAxis(int i) {
      int state;
      if ((i & 1) != 0) {
         this.dx += (i == 3) ? 40 : -40;
         state = this.posX * 7 >> 10;
      } else {
         this.dy += (i == 0) ? 40 : -40;
         state = this.posY * 7 >> 10;
      }

      state = state % 7;
      if (i == 1 || i == 2) {
         state = 7 - (state + 1);
      }

      return state;
   }

   public int followSlope(int i) {
      // The low two bits of the cell value select the slope kind and the next two bits give the
      // direction; kind 0 returns 0 with no push, and kind 2 always pushes along that direction.
      int r = i & 3;
      int r2 = i >> 2 & 3;
      int r3 = 0;
      int state = this.posX % 1024;
      int state2 = this.posY % 1024;
      if (r % 2 == 1) {
         // For kinds 1 and 3, r3 chooses a direction rotated a quarter turn: either by comparing
         // the offsets within the cell on both axes, or by whether adding the Y offset to posX
         // crosses into the next X cell.
         if ((r2 % 2 == 1) ^ (r >> 1 == 0)) {
            if ((r2 == 3) ^ (state - state2 > 0)) {
               r3 = 1;
            }
         } else if (((this.posX + state2 >> 10) == (this.posX >> 10)) ^ (r2 == 1)) {
            r3 = 1;
         }
      }

      switch (r) {
         case 1:
            if (r3 != 0) {
               r = this.moveOnAxis((r2 + 3) % 4);
            } else {
               r = this.moveOnAxis(r2);
            }
            break;
         case 2:
            r = this.moveOnAxis(r2);
            break;
         case 3:
            if (r3 != 0) {
               r = this.moveOnAxis((r2 + 1) % 4);
            } else {
               r = this.moveOnAxis(r2);
            }
            break;
         default:
            r = 0;
      }

      return r;
   }

   public boolean acquireTile(int type) {
      // The type is the code step to the neighbouring map: ±256 on X and ±1 on Y, as updateTargets
      // passes. The previous code is recorded before applyKind runs.
      this.tile = this.game.findMap(type);
      if (this.tile == null) {
         return false;
      }

      this.previousMapCode = this.game.currentMap.code;
      this.tile.applyKind();
      return true;
   }

   // crossing a map edge enters the neighbouring map if there is one, else the move is undone
   public void updateTargets() {
      // Cleared first so that tile is non-null afterwards only if a crossing succeeded this frame.
      this.tile = null;
      if (this.targetX < 0) {
         if (this.acquireTile(-256)) {
            // The sprite re-enters just inside the opposite edge; if there is no neighbour, the
            // target snaps back to the current position and that axis does not move.
            this.targetX = 7038;
         } else {
            this.targetX = this.posX;
         }
      }

      if (this.targetY < 0) {
         if (this.acquireTile(-1)) {
            this.targetY = 7038;
         } else {
            this.targetY = this.posY;
         }
      }

      if (this.targetX > 7040) {
         if (this.acquireTile(256)) {
            this.targetX = 0;
         } else {
            this.targetX = this.posX;
         }
      }

      if (this.targetY > 7040) {
         if (this.acquireTile(1)) {
            this.targetY = 0;
         } else {
            this.targetY = this.posY;
         }
      }
   }

   public void updateMovement() {
      if (!this.isVisible()) {
         return;
      }

      // Caps the velocity at half a cell per frame on each axis.
      if (this.dx > 512) {
         this.dx = 512;
      }

      if (this.dy > 512) {
         this.dy = 512;
      }

      if (this.dx < -512) {
         this.dx = -512;
      }

      if (this.dy < -512) {
         this.dy = -512;
      }

      int xCell = this.posX >> 10;
      int yCell = this.posY >> 10;
      this.targetX = this.posX + this.dx;
      this.targetY = this.posY + this.dy;
      this.rise = 0;
      if (this.chaser != null && !this.chaser.isVisible()) {
         // The distance is measured in units of 8, so 30000 means the chaser reappears once it is
         // about 173 * 8 ≈ 1386 world units, more than one cell, from the target.
         int ddx = this.chaser.posX - this.targetX >> 3;
         int ddy = this.chaser.posY - this.targetY >> 3;
         if (ddx * ddx + ddy * ddy > 30000) {
            this.chaser.setVisible(true);
            this.chaser.map = this.game.currentMap;
         }
      }

      this.updateTargets();
      int newCellX = this.targetX >> 10;
      int newCellY = this.targetY >> 10;

      int lastLayer = this.layer;
      // After a crossing, every layer is searched (-1), because the layer on the old map says
      // nothing about the new one.
      this.layer = GameCanvas.board.findFloor(newCellX, newCellY, (this.tile == null) ? lastLayer : -1,
            this.tile != null);
      // With no floor at the entry cell, the code searches the entry edge outward from row 3 (3,
      // 4, 2, 5, 1, 6, 0) and shifts the target by the row difference times 1024.
      if (this.tile != null && this.layer < 0) {
         if ((this.tile.code & 255) == (this.game.currentMap.code & 255)) {
            for (int i = 0; i < 4; i++) {
               int y = i + 3;
               int found = GameCanvas.board.findFloor(newCellX, y, -1, true);
               if (found >= 0) {
                  this.targetY += (y - newCellY << 10);
                  newCellY = y;
                  this.layer = found;
                  break;
               }

               if (i != 0) {
                  y = 3 - i;
                  found = GameCanvas.board.findFloor(newCellX, y, -1, true);
                  if (found >= 0) {
                     this.targetY += y - newCellY << 10;
                     newCellY = y;
                     this.layer = found;
                     break;
                  }
               }
            }
         } else if ((this.tile.code & 65280) == (this.game.currentMap.code & 65280)) {
            for (int i = 0; i < 4; i++) {
               int x = 3 + i;
               int found = GameCanvas.board.findFloor(x, newCellY, -1, true);
               if (found >= 0) {
                  this.targetX += (x - newCellX << 10);
                  newCellX = x;
                  this.layer = found;
                  break;
               }

               if (i != 0) {
                  x = 3 - i;
                  found = GameCanvas.board.findFloor(x, newCellY, -1, true);
                  if (found >= 0) {
                     this.targetX += x - newCellX << 10;
                     newCellX = x;
                     this.layer = found;
                     break;
                  }
               }
            }
         }
      }

      int x_m = 0;
      int x_p = 0;
      int y_m = 0;
      int y_p = 0;
      // Probes the floor on each side of the target (-256/+120 on X, -256/+128 on Y) on the
      // previous layer; near the map edges the probe uses the sprite's own cell.
      if (!(this instanceof Enemy)) {
         x_m = GameCanvas.board.findFloor((this.targetX < 256) ? newCellX : ((this.targetX - 256) >> 10),
               newCellY, lastLayer, false);
         x_p = GameCanvas.board.findFloor((this.targetX >= 7900) ? newCellX : ((this.targetX + 120) >> 10),
               newCellY, lastLayer, false);
         y_m = GameCanvas.board.findFloor(newCellX,
               (this.targetY < 256) ? newCellY : ((this.targetY - 256) >> 10), lastLayer, false);
         y_p = GameCanvas.board.findFloor(newCellX,
               (this.targetY >= 7900) ? newCellY : ((this.targetY + 128) >> 10), lastLayer, false);
      }

      int dd = -1;
      // A crossing that found no floor anywhere is undone on each axis that changed cell, and the
      // sprite stays on the current map.
      if (recover && this.tile != null && this.layer == -1) {
         if (newCellX != xCell) {
            this.targetX = this.posX;
            newCellX = xCell;
            this.dx = 0;
         }

         if (newCellY != yCell) {
            this.targetY = this.posY;
            newCellY = yCell;
            this.dy = 0;
         }

         this.tile = null;
         this.layer = GameCanvas.board.findFloor(newCellX, newCellY, lastLayer, false);
      }

      if (this.tile == null && recover
            && (x_m == -1 || x_p == -1 || y_m == -1 || y_p == -1)) {
         // Moving toward a side that has no floor cancels that axis. Otherwise, a slow velocity
         // (within 80) near the missing side is pushed away at 120.
         if ((x_m != -1 || this.dx >= 0) && (x_p != -1 || this.dx <= 0)) {
            if (x_m == -1 && this.dx <= 80) {
               this.dx = 120;
            }

            if (x_p == -1 && this.dx >= -80) {
               this.dx = -120;
            }
         } else {
            this.targetX = this.posX;
            this.dx = 0;
         }

         if ((y_m != -1 || this.dy >= 0) && (y_p != -1 || this.dy <= 0)) {
            if (y_m == -1 && this.dy <= 80) {
               this.dy = 120;
            }

            if (y_p == -1 && this.dy >= -80) {
               this.dy = -120;
            }
         } else {
            this.dy = 0;
            this.targetY = this.posY;
         }

         this.layer = GameCanvas.board.findFloor(newCellX, newCellY, lastLayer, false);
         // No floor here, but a cell exists on the previous layer: the sprite keeps that layer,
         // and dd triggers the hit reaction below.
         if (this.layer < 0 && lastLayer >= 0) {
            dd = GameCanvas.board.getCell(newCellX, newCellY, lastLayer, false);
            if (dd >= 0) {
               this.layer = lastLayer;
            }
         }
      }

      // Damps the velocity to three quarters per frame, with integer division toward zero: 100
      // becomes 75, and 1 becomes 0.
      this.dx = 30 * this.dx / 40;
      this.dy = 30 * this.dy / 40;
      this.posX = this.targetX;
      this.posY = this.targetY;
      // The entry state saved after a map switch is what returnToEntry restores.
      if (this.tile != null) {
         // The map is switched only after the new position is committed, so home records the entry
         // point on the new map.
         this.game.switchMap(this.tile);
         this.homeX = this.posX;
         this.homeY = this.posY;
         this.homeLayer = this.layer;
      }

      int diff = 0;
      if (this.layer >= 0) {
         diff = this.followSlope(
               GameCanvas.board.getCell(newCellX, newCellY, this.layer, false));
      }

      // Isometric projection; for example target (1536,1536) on layer 0 with no rise gives screenX
      // 85 and screenY 20 + 113 = 133.
      int screenX = 85 + 14 * (this.targetX - this.targetY) / 1145;
      int screenY = diff + 15 * (this.targetX + this.targetY) / 2290 - 7 * this.layer + 113;
      this.rise = diff;
      int frame = (screenX + screenY) % 8;
      // Frames from 24 on play out through nextFrame, ignoring movement until the sequence moves
      // on.
      if (this.getFrame() >= 24) {
         this.nextFrame();
      } else if (dd >= 0) {
         if (GameCanvas.vibratorOn) {
            Events.vibrate(1, 200);
         }

         // A hit costs 98000 on elapsed and schedules the bonus display 10 frames ahead.
         this.elapsed += 98000L;
         this.setFrame(24);
         this.game.bonusFrame = this.game.frame + 10;
      } else if (lastLayer - this.layer <= 1 || this.tile != null) {
         if (this.dx == 0 && this.dy == 0) {
            ;
         } else if (this.dx * this.dy > 0 && Math.abs(this.dx) > Math.abs(this.dy) / 2
               && Math.abs(this.dy) > Math.abs(this.dx) / 2) {
            this.setFrame(screenY % 8 + 16);
         } else if (Math.abs(this.dy) > Math.abs(this.dx)) {
            this.setFrame((128 - screenX + screenY) % 8 + 8);
         } else {
            this.setFrame(frame);
         }
      } else {
         // A drop of more than one layer counts as a fall: the sprite vibrates, takes the elapsed
         // penalty and stops.
         if (GameCanvas.vibratorOn) {
            Events.vibrate(1, 100);
         }

         this.elapsed += 98000L;
         this.setFrame(24);
         this.dy = 0;
         this.dx = 0;
      }

      this.setPosition(screenX, screenY);
      this.tile = null;
   }

   @Override
   public void paint(Graphics old) {
      super.paint(old);
      // For layers 0-9, board tiles from the next layer up are redrawn inside a 17x17 clip over
      // the sprite, so higher geometry covers it. The previous clip is saved and restored
      // afterwards.
      if (this.layer < 10 && this.layer >= 0) {
         int clipX = old.getClipX();
         int clipY = old.getClipY();
         int mWidth = old.getClipWidth();
         int mHeight = old.getClipHeight();
         old.setClip(this.getX() + 3, this.getY() + 3, 17, 17);
         GameCanvas.board.paintAround(old, this.posX + 260 >> 10, this.posY + 260 >> 10,
               this.layer + 1);
         old.setClip(clipX, clipY, mWidth, mHeight);
      }
   }
}
