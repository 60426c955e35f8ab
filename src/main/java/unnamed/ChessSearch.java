/*
 * Picks a move for the side to move on a shared BoardUtil by running full searches of depth 1, 2
 * and so on up to maxDepth. negamax searches with alpha-beta and hands leaf nodes to quiesce,
 * which follows captures only. Both make and unmake moves on the same board and keep ply, which
 * indexes the triangular PV table. prioritizePv steers each pass along the previous pass's line,
 * and checkTimeout aborts the whole search by exception.
 */
package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import java.util.Enumeration;

/**
 * Iterative-deepening alpha-beta search with quiescence, check extension and a time limit. When
 * the time runs out, the search is aborted through TimeUpException.
 */
public class ChessSearch {
    private BoardUtil board;
    /**
     * Row p holds the best line found from ply p, starting at column p; row 0 is the line from the
     * root, and pvLengths[p] marks where row p ends.
     */
    public Move[][] pvMoves = new Move[32][32]; // PV moves
    private int[] pvLengths = new int[32]; // PV lengths
    /**
     * True while the current path still matches row 0 of the previous pass, so prioritizePv keeps
     * boosting the matching move.
     */
    private boolean followPv; // Follow the PV line?

    private int ply = 0;
    private int nodes = 0;
    
    private long startTime;
    private long deadline;
    
	private ChessMIDlet midlet;

    public ChessSearch(BoardUtil board, ChessMIDlet midlet) {
        this.board = board;
        this.midlet = midlet;
        this.board.midlet = this.midlet;
    }
    
    // Best move has been saved in: pvMoves[0][0]
    public Move getBestMove() {
        return pvMoves[0][0];
    }
    
    // timeLimit is in milliseconds
    public void search(int verbose, int timeLimit, int maxDepth) {
        int score;
        int depth;
        
        try {
	        startTime = System.currentTimeMillis();
	        deadline = startTime + timeLimit;
        
	        // Clear data
	        ply = 0;
	        nodes = 0;
	        // Resetting to empty moves means getBestMove returns a Move(0, 0, 0, 0) if time runs
	        // out before any root move raises alpha.
	        for (int i = 0; i < 32; i++)
	            for (int j = 0; j < 32; j++)
	                pvMoves[i][j] = new Move(0, 0, 0, 0);
	        
	        for (int i = 0; i < 64; i++)
	            for (int j = 0; j < 64; j++)
	                board.historyHeuristic[i][j] = 0;
	        
	        if (verbose == 1)
	            System.out.println ("ply      nodes  score  pv");
	
	        // Iterative deepening
	        for (depth = 1; depth <= maxDepth; depth++) {
	            followPv = true;
	            score = 0;
	            
	            score = negamax(-10000, 10000, depth);
	
	            // Output PV line
	            if (verbose > 0) {
	                System.out.print(depth + " " + nodes + " " + score);
	                
	                for (int i = 0; i < pvLengths[0]; i++)
	                    System.out.print(" " + pvMoves[0][i].toString());
	
	                System.out.println();
	            }
	
	            // Found checkmate? Don't look deeper.
	            if (score > 9000 || score < -9000)
	                break;
	        }
    	}
        catch (TimeUpException e) {
        // time is up: take back the moves still made on the board
        while(this.ply != 0){
        	
        // At the throw every made move is still on the board and ply equals their count, because
        // each level increments ply after makeMove and the exception skips its unmakeMove; undoing
        // ply moves restores the root position.
        board.unmakeMove();
        this.ply--;
        	
        	}
        }
        System.out.println("Nodes searched: " + this.nodes);
    }
    
    // Alpha-beta search NegaMax style
    int negamax(int alpha, int beta, int depth) throws TimeUpException {
        if (depth == 0)
            return quiesce(alpha, beta);
        nodes++;
        // nodes & 1023 is zero once every 1024 nodes, so the clock is read only that often.
        if((nodes & 1023) == 0) checkTimeout();
        
        SortedVector moves;
        Enumeration listMove;
        Move move;
        
        boolean legal_moves = false;
        
        int value;
        boolean inCheck;
        pvLengths[ply] = ply;
        
        // Check for repetition at ply > 0
        if (ply > 0 && board.getRepetitions() > 0)
            return 0;
        
        // Ply 31 is the last row of pvMoves and pvLengths, so deeper nodes are scored statically.
        if (ply >= 31) return board.evaluate();
        
        // Are we in check?
        inCheck = board.isInCheck(board.sideToMove);

        if (inCheck) depth++;
        
        // Generate moves
        moves = board.legalMoves();
        
        if (followPv) prioritizePv(moves);
        
        if(moves.size() >= 1) {
	        listMove = moves.elements();
	        
	        // Loop through the moves
	        while (listMove.hasMoreElements()) {
	            move = (Move) listMove.nextElement();
	            if (!board.makeMove(move))
	                continue;
	            
	            legal_moves = true;
	            
	            ply++;
	            value = -negamax(-beta, -alpha, depth - 1);
	            board.unmakeMove();
	            ply--;
	
	            
	            if (value > alpha) {
	                // The history bonus is added before the cutoff test, so moves that cause a
	                // beta cutoff are credited too, and a larger remaining depth earns more.
	                board.historyHeuristic[move.from][move.to] += depth;
	                if (value >= beta)
	                    return beta;
	                alpha = value;
	                
	                // Update the PV
	                pvMoves[ply][ply] = move;
	                for (int i = ply + 1; i < pvLengths[ply + 1]; i++)
	                    pvMoves[ply][i] = pvMoves[ply + 1][i];
	                pvLengths[ply] = pvLengths[ply + 1];
	            }
	        }
        }
        
        if (legal_moves == false) {
            if (inCheck)
                return -10000 + ply; // Checkmate
            else
                return 0;            // Stalemate
        }
        
        // Checked only after the move loop, so checkmate or stalemate takes precedence over the
        // 50-move draw.
        if (board.halfMoveCount >= 100)
            return 0; // 50-move rule
           
        return alpha;
    }

    // Quiescence search
    int quiesce(int alpha, int beta) throws TimeUpException {
        nodes++;
        
        if((nodes & 1023) == 0) checkTimeout();
        
        SortedVector moves;
        Enumeration listMove;
        Move move;
        
        int value;
        pvLengths[ply] = ply;
        
        if (ply >= 31) return board.evaluate();
        
        // Stand pat: the side to move may decline every capture, so the static score is a lower
        // bound for this node.
        int standPat = board.evaluate();
        
        if (standPat >= beta)
            return beta;
        if (standPat > alpha)
            alpha = standPat;
        
        // Generate moves
        moves = board.generateCaptures();
        
        if (followPv) prioritizePv(moves);
        
        if(moves.size() >= 1){
	        listMove = moves.elements();
	        
	        // Evaluate moves
	        while (listMove.hasMoreElements()) {
	            move = (Move) listMove.nextElement();
	            if (!board.makeMove(move))
	                continue;
	            
	            ply++;
	            value = -quiesce(-beta, -alpha);
	            board.unmakeMove();
	            ply--;
	
	            if (value > alpha) {
	                if (value >= beta)
	                    return beta;
	                alpha = value;
	                
	                if (ply < 31) {
	                    // Update the PV
	                    pvMoves[ply][ply] = move;
	                    for (int i = ply + 1; i < pvLengths[ply + 1]; i++)
	                        pvMoves[ply][i] = pvMoves[ply + 1][i];
	                    pvLengths[ply] = pvLengths[ply + 1];
	                }
	            }
	        }
        }

        return alpha;
    }

    // Boost the score of the previous iteration's PV move and re-add it to the list
    void prioritizePv(SortedVector moves) {
        followPv = false;
        int index = 0;
        Enumeration list = moves.elements();
        
        while (list.hasMoreElements()) {
            Move move = (Move) list.nextElement();
            // Compares with the previous pass's move at this ply; if none matches, followPv stays
            // false and no deeper node is steered for the rest of the pass.
            if (move.equals(pvMoves[0][ply])) {
                followPv = true;
                move.score += 10000000;
                moves.removeElementAt(index);
                moves.addElement(move);
                break;
            }
            index++;
        }
    }
    
    void checkTimeout() throws TimeUpException 
    {
    	if((System.currentTimeMillis()) >= deadline)
    		throw new TimeUpException();
    }
}
