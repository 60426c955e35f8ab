/*
 * Paints the owner screen's list of matches as a column of rows 51 pixels tall and writes each
 * row's vertical span back into its match. Only matches with status 0, fewer than two players and
 * no player sharing the local player's base name are drawn; every match gets its top set, but only
 * drawn ones get a bottom. The number of text lines per row is picked from the font height on the
 * first paint and kept after that. The drawn height is cached for getHeight and reflects the last
 * paint that drew at least one row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the listed matches as rows 51 pixels tall and stores each row's top and bottom in its
 * match.
 */
class MatchListRenderer implements Drawable {
   /**
    * Vertical padding that centres the block of text lines inside a 51 pixel row.
    */
   private int topOffset;
   /**
    * 0 means not yet chosen; otherwise 1, 2 or 3 text lines per row, fixed after the first paint
    * even if the font later changes.
    */
   private int layoutMode;
   /**
    * Sum of the drawn rows' heights; it stays 0 until a paint draws a row.
    */
   private int contentHeight;
   private final MatchListScreen owner;

   MatchListRenderer(MatchListScreen owner) {
      this.owner = owner;
      this.topOffset = 0;
      this.layoutMode = 0;
   }

   public int getHeight() {
      return this.contentHeight;
   }

   public void paint(Graphics g, int width, int canvasWidth) {
      int yOffset = 0;
      g.setFont(this.owner.getFont());
      // Choose how many text lines fit into a 51 pixel row.
      if (this.layoutMode == 0) {
         // Uses the most lines that fit. At font height 15, 45 < 51 gives mode 3 with padding (51
         // - 45) / 2 = 3. At height 20 it gives mode 2 with padding 5. At height 30 it gives mode
         // 1 with padding 10. A font taller than 51 would give negative padding, so that padding
         // is clamped to 0.
         if (g.getFont().getHeight() * 3 < 51) {
            this.layoutMode = 3;
            this.topOffset = (51 - g.getFont().getHeight() * 3) / 2;
         } else if (g.getFont().getHeight() * 2 < 51) {
            this.layoutMode = 2;
            this.topOffset = (51 - g.getFont().getHeight() * 2) / 2;
         } else {
            this.layoutMode = 1;
            this.topOffset = (51 - g.getFont().getHeight()) / 2;
            if (this.topOffset < 0) {
               this.topOffset = 0;
            }
         }
      }

      // Scales a 225 of 240 width to the canvas, multiplying first so integer division does not
      // truncate early: a 176 pixel canvas gives 225 * 176 / 240 = 165.
      int rowWidth = 225 * MatchListScreen.getMidlet(this.owner).canvas.getWidth() / 240;

      for(int i = 0; i < MatchListScreen.getMatches(this.owner).length; ++i) {
         // Set even for matches skipped below; a skipped match does not advance yOffset, so its
         // top equals the next drawn row's top and its bottom keeps its earlier value.
         MatchListScreen.getMatches(this.owner)[i].top = yOffset;
         if (MatchListScreen.getMatches(this.owner)[i].getStatus() == 0 && MatchListScreen.getMatches(this.owner)[i] != null && !this.containsClient(MatchListScreen.getMatches(this.owner)[i]) && MatchListScreen.getMatches(this.owner)[i].getPlayers().length < 2) {
            // The selected row gets a filled, outlined rounded rectangle and a different text
            // colour from the other rows.
            if (MatchListScreen.getSelectedIndex(this.owner) == i) {
               g.setColor(16711680);
               g.fillRoundRect(5, yOffset, rowWidth, 51, 3, 3);
               g.setColor(7196662);
               g.drawRoundRect(5, yOffset, rowWidth, 51, 3, 3);
               g.setColor(16711422);
            } else {
               g.setColor(16777215);
            }

            // The icon sits at x 7, 13 pixels below the row top, and the lock image for a started
            // match is drawn over it at the same spot.
            g.drawImage(ChessCanvas.loadImage(MatchListScreen.getMatches(this.owner)[i].getStatus() == 0
                  ? ChessMidlet.IMG_MATCH_WAIT : ChessMidlet.IMG_MATCH_START), 7, yOffset + 13, 0);
            if (MatchListScreen.getMatches(this.owner)[i].isStarted()) {
               g.drawImage(ChessCanvas.loadImage(ChessMidlet.IMG_MATCH_LOCK), 7, yOffset + 13, 0);
            }

            if (this.layoutMode == 2) {
               // Text starts at x 36 and is cut to the row width minus 29 so it stays inside the
               // row.
               g.drawString(ChessCanvas.truncateText(g.getFont(), MatchListScreen.getMatches(this.owner)[i].getDisplayName(), rowWidth - 24 - 5), 36, yOffset + this.topOffset, 0);
               PlayerStats[] playerStats = MatchListScreen.getMatches(this.owner)[i].getPlayers();
               if (playerStats.length > 0) {
                  // Player base names are joined as "<a, b>" on the line under the display name.
                  StringBuffer playerList = new StringBuffer("<");
                  playerList.append(playerStats[0].getBaseName());

                  for(int j = 1; j < playerStats.length; ++j) {
                     playerList.append(", ");
                     playerList.append(playerStats[j].getBaseName());
                  }

                  playerList.append(">");
                  g.drawString(ChessCanvas.truncateText(g.getFont(), playerList.toString(), width - 7 - 24 - 5 - 11), 36, yOffset + this.topOffset + g.getFont().getHeight(), 0);
               }

               MatchListScreen.getMatches(this.owner)[i].bottom = yOffset + 51;
               yOffset += 51;
            } else if (this.layoutMode == 1) {
               // A single line is formed from resource 505 with the display name and the player
               // count as arguments.
               g.drawString(ChessCanvas.truncateText(g.getFont(), MatchListScreen.getMidlet(this.owner).getResourceString(505, new String[]{MatchListScreen.getMatches(this.owner)[i].getDisplayName(), MatchListScreen.getMatches(this.owner)[i].getPlayers().length + ""}), rowWidth - 24 - 5), 36, yOffset + this.topOffset, 0);
               MatchListScreen.getMatches(this.owner)[i].bottom = yOffset + 51;
               yOffset += 51;
            } else if (this.layoutMode == 3) {
               // Set once the first half of the player list has gone onto the second line, so the
               // rest goes on the third.
               boolean wasDrawn = false;
               g.drawString(ChessCanvas.truncateText(g.getFont(), MatchListScreen.getMatches(this.owner)[i].getDisplayName(), rowWidth - 24 - 5), 36, yOffset + this.topOffset, 0);
               PlayerStats[] playerStats = MatchListScreen.getMatches(this.owner)[i].getPlayers();
               if (playerStats.length > 0) {
                  StringBuffer playerList = new StringBuffer("<");
                  playerList.append(playerStats[0].getBaseName());

                  // The player list is split over two lines at its midpoint.
                  for(int j = 1; j < playerStats.length; ++j) {
                     playerList.append(", ");
                     // The split comes at index length / 2. With four players a, b, c, d it is at
                     // j = 2: "<a, b, " goes on line two and "c, d>" on line three. With one
                     // player the loop does not run and "<a>" stays on line two.
                     if (!wasDrawn && j >= playerStats.length / 2) {
                        g.drawString(ChessCanvas.truncateText(g.getFont(), playerList.toString(), width - 7 - 24 - 5 - 11), 36, yOffset + this.topOffset + g.getFont().getHeight(), 0);
                        playerList = new StringBuffer("");
                        wasDrawn = true;
                     }

                     playerList.append(playerStats[j].getBaseName());
                  }

                  playerList.append(">");
                  if (wasDrawn) {
                     g.drawString(ChessCanvas.truncateText(g.getFont(), playerList.toString(), width - 7 - 24 - 5 - 11), 36, yOffset + this.topOffset + 2 * g.getFont().getHeight(), 0);
                  } else {
                     g.drawString(ChessCanvas.truncateText(g.getFont(), playerList.toString(), width - 7 - 24 - 5 - 11), 36, yOffset + this.topOffset + g.getFont().getHeight(), 0);
                  }
               }

               MatchListScreen.getMatches(this.owner)[i].bottom = yOffset + 51;
               yOffset += 51;
            }
         }
      }

      // When no row was drawn, the previous height is kept rather than set to 0.
      if (yOffset > 0) {
         this.contentHeight = yOffset - 0;
      }

   }

   /**
    * A player matches when its base name equals the local player's base name. A null match or an
    * empty player list gives false.
    */
   private boolean containsClient(Match m) {
      if (m != null) {
         PlayerStats[] players = m.getPlayers();
         if (players != null && players.length > 0) {
            for(int j = 0; j < players.length; ++j) {
               if (players[j].getBaseName().equals(MatchListScreen.getMidlet(this.owner).client.getLocalPlayer().getBaseName())) {
                  return true;
               }
            }
         }
      }

      return false;
   }
}
