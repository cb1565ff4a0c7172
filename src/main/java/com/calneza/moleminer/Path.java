/*
 * Describes how a moving object crosses one block as a series of pixel offsets, one per animation
 * step. Every Path adds itself to allPaths when it is built, and its index there becomes its
 * pathId. That lets a Usage serialise the path it follows as a plain id and look the same Path up
 * again when it is read back. The predefined paths are built during class initialisation in the
 * order they are declared, so their ids depend on that order. Usage holds one object's progress
 * along a path: the path, its direction, the current step and a flag.
 */
package com.calneza.moleminer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Path {
	
	/**
	 * Fraction of a path's steps used for stepToClearBeingExitedBys; for example, 8 steps give
	 * (int)5.6 = 5, 6 steps give 4, and 40 steps give 28.
	 */
	static float STEP_TO_CLEAR_EXITING_BYS = 0.7f;
	/**
	 * Must be declared before the Path constants, because static fields are initialised in textual
	 * order and registerPath adds to this list.
	 */
	static ArrayList<Path> allPaths = new ArrayList<Path>();
	int d;
	int numSteps;
	int stepToClearBeingExitedBys;
	/**
	 * Offsets from the starting position for each step, ending at the full distance moved.
	 */
	int steps[];
	int pathId;
	
	// standard pre-defined paths
	public static final Path PATH_LEFT_OR_UP = new Path(-1,8);
	public static final Path PATH_RIGHT_OR_DOWN = new Path(+1,8);
	public static final Path PATH_ROCKFALL_STRAIGHT = new Path(+1,4);
	
	// force rockroll paths to be traversed in a smooth, predictable manner
	private static final int[] rockrollY = new int[] {0,0,8,16,24,32};
	private static final int[] rockrollXLeft = new int[] {-8,-16,-24,-28,-32,-32};
	private static final int[] rockrollXRight = new int[] {8,16,24,28,32,32};
	public static final Path PATH_ROCKROLL_Y = new Path(+1, rockrollY);
	public static final Path PATH_ROCKROLL_X_LEFT = new Path(-1, rockrollXLeft);
	public static final Path PATH_ROCKROLL_X_RIGHT = new Path(+1, rockrollXRight);

	// force balloon paths to be traversed in a smooth, predictable manner
	public static final int[] balloonYcurve = new int[] {0,0,0,0,-1,-1,-1,-2,-2,-3,-3,-4,-5,-6,-7,-8,-9,-10,-11,-12,-13,-14,-15,-16,-17,-18,-19,-20,-21,-22,-23,-24,-25,-26,-27,-28,-29,-30,-31,-32};
	public static final int[] balloonXLeft = new int[] {-2,-4,-6,-8,-10,-12,-14,-16,-18,-20,-22,-23,-24,-25,-26,-27,-27,-28,-28,-29,-29,-29,-30,-30,-30,-30,-31,-31,-31,-31,-31,-31,-32,-32,-32,-32,-32,-32,-32,-32};
	public static final int[] balloonXRight = new int[] {2,4,6,8,10,12,14,16,18,20,22,23,24,25,26,27,27,28,28,29,29,29,30,30,30,30,31,31,31,31,31,31,32,32,32,32,32,32,32,32};
	public static final Path PATH_BALLOON_STRAIGHT = new Path(-1,32);
	public static final Path PATH_BALLOON_Y_CURVE = new Path(-1,balloonYcurve);
	public static final Path PATH_BALLOON_X_LEFT = new Path(-1,balloonXLeft);
	public static final Path PATH_BALLOON_X_RIGHT = new Path(+1,balloonXRight);

	// standard rocket path
	public static final Path PATH_ROCKET_STRAIGHT = new Path(-1,4);
	
	
	/**
	 * Steps are evenly spaced: step i is direction*(i+1)*(BLOCK_SIZE/numSteps) with integer
	 * division. If BLOCK_SIZE is not a multiple of numSteps, the last step falls short of a full
	 * block.
	 */
	Path(int direction, int numSteps) {
		registerPath();
		this.d = direction;
		this.numSteps = numSteps;
		this.stepToClearBeingExitedBys = (int) (this.numSteps * STEP_TO_CLEAR_EXITING_BYS);
		steps = new int[numSteps];
		for (int i=0; i<numSteps; i++)
			steps[i] = direction * ((i + 1) * (LevelInPlay.BLOCK_SIZE / numSteps));
	}
	
	Path(int direction, int steps[]) {
		registerPath();
		this.d = direction;
		// The array is stored by reference, so the public arrays above are shared with their
		// Paths.
		this.steps = steps;
		this.numSteps = steps.length;
		this.stepToClearBeingExitedBys = (int) (this.numSteps * STEP_TO_CLEAR_EXITING_BYS);
	}
	
	void registerPath() {
		pathId = allPaths.size();
		allPaths.add(this);
	}
	
	/**
	 * Only the pathId, the step and the cleared flag are written when serialised; d and inUse are
	 * derived again from the path on read.
	 */
	public static class Usage implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		Path path;
		int d;
		int step;
		boolean clearedBeingExitedBys;
		boolean inUse;
		Usage() {
			path = null;
			inUse = false;
		}
		@Override
		public Object clone() {
		    try {
		        // No need to clone primitives or immutable classes
		       return super.clone();
		    }
		    catch(CloneNotSupportedException e) {
		       throw new InternalError(e.toString());
		    }
		}
		/**
		 * Does not reset step or clearedBeingExitedBys, so reset has to come first to start a path
		 * from the beginning.
		 */
		void set(Path path) {
			this.path = path;
			d = path.d;
			inUse = true;
		}
		void reset() {
			path = null;
			d = 0;
			clearedBeingExitedBys = false;
			step = 0;
			inUse = false;
		}
		private void writeObject(ObjectOutputStream out) throws IOException {
			// -1 marks a Usage that has no path.
			out.writeInt(path == null ? -1 : path.pathId);
			out.writeInt(step);
			out.writeBoolean(clearedBeingExitedBys);
		}
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			int pathId = in.readInt();
			if (pathId == -1)
				this.path = null;
			else
				this.path = Path.allPaths.get(pathId);
			this.step = in.readInt();
			this.clearedBeingExitedBys = in.readBoolean();
			this.inUse = (this.path != null);
			this.d = this.inUse ? this.path.d : 0;
		}
	}
}
