/*
 * Cuts piece sprites for both colours out of two image strips, paints an empty bordered
 * checkerboard once into boardImage, and tracks where each piece id stands. movePiece records
 * every placement, clearing the mover's old square and any captured piece; getPieceType,
 * getPieceColor and getPieceImage derive a piece's look from its id, and serializePieces turns the
 * placements into text.
 */
package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps pieces in two mirrored maps: positionById maps a piece id string to its position string,
 * and idByPosition maps the position back to the id. Both must change together, which clearEntry
 * does. Characters 0 and 2 of a position string are its two coordinates.
 */
public class BoardRenderer extends Component {

	public static String[] pieceNames;
	public Hashtable positionById;
	public Hashtable idByPosition;
	public Hashtable markers;
	/**
	 * Types stored by movePiece for ids whose type getPieceType does not fix, keyed by id string.
	 */
	private Hashtable promotedTypes;
	private Hashtable pieceImages;
	public Image boardImage;
	public BoardUtil position;

	ChessMIDlet midlet;
	
	public BoardRenderer(ChessMIDlet midlet, String[] pieceNames,
			String pieceAssetsWhite, String pieceAssetsBlack, int blockSize) {
		
		this.midlet = midlet;
		
		this.position = new BoardUtil();
		this.position.midlet = midlet;

		pieceImages = new Hashtable();

		positionById = new Hashtable();
		idByPosition = new Hashtable();
		promotedTypes = new Hashtable();
		markers = new Hashtable();

		BoardRenderer.pieceNames = pieceNames;
		
		int bs = blockSize;

		// prepare sprites
		try {
			// If loading fails, the empty catch keeps whatever sprites were already added, and
			// getPieceImage then returns null for the missing keys.
			Image imgWhite = Image.createImage(pieceAssetsWhite);
			Image imgBlack = Image.createImage(pieceAssetsBlack);
			
			for (int i = 0; i < pieceNames.length; i++) {
				// Sprite i is the bs-square region starting at x = i * bs; with bs = 20, index 2
				// takes x 40 to 59.
				pieceImages.put(pieceNames[i]+"W", Image.createImage(imgWhite,
						i * bs, 0, bs, bs, 0));
				pieceImages.put(pieceNames[i]+"B", Image.createImage(imgBlack,
						i * bs, 0, bs, bs, 0));
			}
		} catch (Exception e) {
		}

		boardImage = Image.createImage(8 * bs + 20, 8 * bs + 20);
		Graphics boardGraphics = boardImage.getGraphics();
		boardGraphics.setColor(0x934537);
		boardGraphics.fillRect(0, 0, 8 * bs + 20, 8 * bs + 20);
		boardGraphics.setColor(0xe1c99b);
		boardGraphics.fillRect(10, 10, 8 * bs, 8 * bs);
		boardGraphics.setColor(0xd1a86f);
		for (int y = 0; y < 8; y++) {
			// Starting at 1 - y % 2 shades every other square: for y = 0 the inner index runs 1,
			// 3, 5, 7 and for y = 1 it runs 0, 2, 4, 6, which gives the checker pattern.
			for (int x = 1 - (y % 2); x < 8; x += 2) {
				boardGraphics.fillRect(10 + y * bs, 10 + x * bs, bs, bs);
			}
		}
		boardGraphics.setColor(0x000000);
		boardGraphics.drawRect(10, 10, 8 * bs, 8 * bs);

		for (int i = 1; i < 8; i++) {
			boardGraphics.drawLine(10 + i * bs, 10, 10 + i * bs, 10 + 8 * bs);
			boardGraphics.drawLine(10, 10 + i * bs, 10 + 8 * bs, 10 + i * bs);
		}
		
		
		midlet.rootPane.requestRepaint();
	}
	
	public void movePiece(String pieceType, int pieceId, String position) {
		if (positionById.containsKey(pieceId + "")) {
			String previousPosition = (String) positionById.get(pieceId + "");
			clearEntry(pieceId + "", previousPosition);
			
			// Hashtable.contains searches values, so this asks whether any piece stands on the
			// target square; that piece is captured and removed from both maps.
			if(positionById.contains(position)) {
				clearEntry((String) idByPosition.get(position), position);
			} else {
				
				// EN PASSANT
				if(pieceType.equals("P") && position.charAt(0) != previousPosition.charAt(0) && position.charAt(2) != previousPosition.charAt(2)) {
					// A pawn changing both coordinates onto an empty square captures the piece
					// that keeps the target's first coordinate and the origin's second; for
					// example, moving from "3,4" to "4,5" clears "4,4".
					if(idByPosition.containsKey((position.charAt(0)) + previousPosition.substring(1))) {
						clearEntry((String) idByPosition.get((position.charAt(0)) + previousPosition.substring(1)), (position.charAt(0)) + previousPosition.substring(1));
					}
				}
			}
		}
		

		
		idByPosition.put(position, pieceId + "");
		positionById.put(pieceId + "", position);

		// clearEntry above dropped the mover's stored type, so the type passed in is stored again
		// whenever it differs from what the id yields.
		if (!getPieceType(pieceId).equals(pieceType)) {
			setPieceType(pieceType, pieceId);
		}
	}

	private void clearEntry(String pieceId, String position) {
		idByPosition.remove(position);
		positionById.remove(pieceId);
		if (promotedTypes.containsKey(pieceId)) {
			promotedTypes.remove(pieceId);
		}
	}

	public Image getPieceImage(int pieceId) {
		Image img;
		
		String type = getPieceType(pieceId);
		String spriteKey;
		
		// Any colour other than white, including -1 for ids outside both ranges, gets the black
		// sprite.
		if(getPieceColor(pieceId) != 1) {
			spriteKey = type+"B";
		} else {
			spriteKey = type+"W";
		}

		img = (Image) pieceImages.get(spriteKey);
		return img;
	}

	private void setPieceType(String type, int pieceId) {
		promotedTypes.put(pieceId + "", type);
	}

	/**
	 * Returns the piece type in standard form: one of "K", "Q", "R" "B" "N" or "P".
	 */
	public String getPieceType(int pieceId) {
		String type = null;
		
		// Ids 1 to 8 and 51 to 58 have a fixed type, and any other id is a pawn unless movePiece
		// stored another type; for example, id 12 becomes Q after movePiece("Q", 12, ...).
		if (pieceId == 1 || pieceId == 51) {
			type = "K";
		} else if (pieceId == 2 || pieceId == 52) {
			type = "Q";
		} else if (pieceId == 3 || pieceId == 6 || pieceId == 53 || pieceId == 56) {
			type = "B";
		}  else if (pieceId == 4 || pieceId == 7 || pieceId == 54 || pieceId == 57) {
			type = "N";
		}  else if (pieceId == 5 || pieceId == 8 || pieceId == 55 || pieceId == 58) {
			type = "R";
		} else {
			if (promotedTypes.containsKey(pieceId + "")) {
				type = (String) promotedTypes.get(pieceId + "");
			} else {
				type = "P";
			}
		}
		return type;
	}

	public void clearPieces() {
		this.idByPosition.clear();
		this.positionById.clear();
		this.promotedTypes.clear();
		this.markers.clear();
	}

	public String serializePieces() {
		int sy, sx;
		String type, params;
		// Walks the ids held as values of idByPosition in Hashtable order and joins tab-separated
		// type:id:x:y entries, such as K:1:4:0 then P:60:3:6; an empty board gives "".
		Enumeration ids = idByPosition.elements();

		params = "";
		while (ids.hasMoreElements()) {
			
			String id = ids.nextElement().toString();
			String position = positionById.get(id).toString();
			
			sx = Integer.parseInt(position.charAt(0) + "");
			sy = Integer.parseInt(position.charAt(2) + "");
			type = getPieceType(Integer.parseInt(id));
			
			if (!params.equals("")) {
				params += "\t";
			}
			
			params += type + ":" + id + ":" + sx + ":" + sy;
		}
		
		return params;
	}

	// -1 = invalid
	// 0 = black
	// 1 = white
	
	public static int getPieceColor(int pieceId) {
		// Ids 1 to 16 are white and 51 to 66 are black, so 12 gives 1, 60 gives 0 and 30 gives -1.
		if((pieceId >= 1 && pieceId <= 16) || (pieceId >= 51 && pieceId <= 66)) {
			if(pieceId < 50)
				return 1;
			else
				return 0;
		} else {
			return -1;
		}
	}
	
	public String getPositionText() {
		return position.toPositionString();
	}
}
