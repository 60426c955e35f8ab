package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps pieces in two mirrored maps: pieceBySquare maps a piece id string to its position string,
 * and squareById maps the position back to the id. Both must change together, which clearEntry
 * does. Characters 0 and 2 of a position string are its two coordinates.
 */
public class BoardRenderer extends Component {

	public static String[] pieceNames;
	public Hashtable pieceBySquare;
	public Hashtable squareById;
	public Hashtable markers;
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

		pieceBySquare = new Hashtable();
		squareById = new Hashtable();
		promotedTypes = new Hashtable();
		markers = new Hashtable();

		BoardRenderer.pieceNames = pieceNames;
		
		int bs = blockSize;

		// prepare sprites
		try {
			Image imgWhite = Image.createImage(pieceAssetsWhite);
			Image imgBlack = Image.createImage(pieceAssetsBlack);
			
			// Each sheet is one row of bs-by-bs cells in pieceNames order, so piece i is cut from
			// x = i*bs. Sprite keys are the name plus "W" or "B".
			for (int i = 0; i < pieceNames.length; i++) {
				pieceImages.put(pieceNames[i]+"W", Image.createImage(imgWhite,
						i * bs, 0, bs, bs, 0));
				pieceImages.put(pieceNames[i]+"B", Image.createImage(imgBlack,
						i * bs, 0, bs, bs, 0));
			}
		} catch (Exception e) {
		}

		// A 10-pixel frame surrounds the 8x8 grid on every side; with bs = 20 the image is
		// 180x180.
		boardImage = Image.createImage(8 * bs + 20, 8 * bs + 20);
		Graphics boardGraphics = boardImage.getGraphics();
		boardGraphics.setColor(0x934537);
		boardGraphics.fillRect(0, 0, 8 * bs + 20, 8 * bs + 20);
		boardGraphics.setColor(0xe1c99b);
		boardGraphics.fillRect(10, 10, 8 * bs, 8 * bs);
		boardGraphics.setColor(0xd1a86f);
		for (int y = 0; y < 8; y++) {
			// Starts at 1 on even rows and at 0 on odd ones, so the darker fill lands on squares
			// whose coordinate sum is odd.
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
	
	public void movePiece(String piece2d, int square2d, String index) {
		if (pieceBySquare.containsKey(square2d + "")) {
			String index_prev = (String) pieceBySquare.get(square2d + "");
			// The moving piece's old entry is dropped first, and with it any stored promotion
			// type; the type is set again at the end.
			clearEntry(square2d + "", index_prev);
			
			// contains() checks the values, i.e. whether another piece already holds the target
			// position; that piece is captured.
			if(pieceBySquare.contains(index)) {
				clearEntry((String) squareById.get(index), index);
			} else {
				
				// EN PASSANT
				if(piece2d.equals("P") && index.charAt(0) != index_prev.charAt(0) && index.charAt(2) != index_prev.charAt(2)) {
					// A pawn that changes both coordinates onto a free position captures en
					// passant. The victim stands at the new first coordinate and the old second
					// one.
					if(squareById.containsKey((index.charAt(0)) + index_prev.substring(1))) {
						clearEntry((String) squareById.get((index.charAt(0)) + index_prev.substring(1)), (index.charAt(0)) + index_prev.substring(1));
					}
				}
			}
		}
		

		
		squareById.put(index, square2d + "");
		pieceBySquare.put(square2d + "", index);

		// Must run after clearEntry, which removed any stored type; this records promotions again.
		// Ids 1-8 and 51-58 always report their fixed type, so a type stored for them is ignored.
		if (!getPieceType(square2d).equals(piece2d)) {
			setPieceType(piece2d, square2d);
		}
	}

	private void clearEntry(String prev_square2d, String prev_index) {
		squareById.remove(prev_index);
		pieceBySquare.remove(prev_square2d);
		if (promotedTypes.containsKey(prev_square2d)) {
			promotedTypes.remove(prev_square2d);
		}
	}

	public Image getPieceImage(int square2d) {
		Image img;
		
		String type = getPieceType(square2d);
		String type_color;
		
		// Anything not white, including invalid ids (-1), gets the black sprite.
		if(getPieceColor(square2d) != 1) {
			type_color = type+"B";
		} else {
			type_color = type+"W";
		}

		img = (Image) pieceImages.get(type_color);
		return img;
	}

	private void setPieceType(String type, int square2d) {
		promotedTypes.put(square2d + "", type);
	}

	/**
	 * Returns the piece type in standard form: one of "K", "Q", "R" "B" "N" or "P".
	 */
	public String getPieceType(int square2d) {
		String type = null;
		
		// Ids 1-8 and 51-58 have fixed types. Every other id is a pawn unless a promotion type was
		// stored for it.
		if (square2d == 1 || square2d == 51) {
			type = "K";
		} else if (square2d == 2 || square2d == 52) {
			type = "Q";
		} else if (square2d == 3 || square2d == 6 || square2d == 53 || square2d == 56) {
			type = "B";
		}  else if (square2d == 4 || square2d == 7 || square2d == 54 || square2d == 57) {
			type = "N";
		}  else if (square2d == 5 || square2d == 8 || square2d == 55 || square2d == 58) {
			type = "R";
		} else {
			if (promotedTypes.containsKey(square2d + "")) {
				type = (String) promotedTypes.get(square2d + "");
			} else {
				type = "P";
			}
		}
		return type;
	}

	public void clearPieces() {
		this.squareById.clear();
		this.pieceBySquare.clear();
		this.promotedTypes.clear();
		this.markers.clear();
	}

	/**
	 * Joins "type:id:x:y" entries with tabs; an empty board gives "". Entry order follows
	 * Hashtable enumeration and is unspecified.
	 */
	public String serializePieces() {
		int sy, sx;
		String type, params;
		Enumeration indexes = squareById.elements();

		params = "";
		while (indexes.hasMoreElements()) {
			
			String index = indexes.nextElement().toString();
			String sqr = pieceBySquare.get(index).toString();
			
			// Only single-digit coordinates are read.
			sx = Integer.parseInt(sqr.charAt(0) + "");
			sy = Integer.parseInt(sqr.charAt(2) + "");
			type = getPieceType(Integer.parseInt(index));
			
			if (!params.equals("")) {
				params += "\t";
			}
			
			params += type + ":" + index + ":" + sx + ":" + sy;
		}
		
		return params;
	}

	// -1 = invalid
	// 0 = black
	// 1 = white
	
	public static int getPieceColor(int sqr) {
		// Ids 1-16 give 1 (white), 51-66 give 0 (black), and anything else gives -1.
		if((sqr >= 1 && sqr <= 16) || (sqr >= 51 && sqr <= 66)) {
			if(sqr < 50)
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
