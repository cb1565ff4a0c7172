/*
 * Runs one level of a grid-based digging game. The constructor parses the level's text layout into
 * a grid of Cells holding Block objects, collects every non-player Movable into the movers array,
 * and creates Sprites for things that move freely by the pixel. Each frame onTick updates the
 * player, then every mover through updatePos (which steps its Path usages and calls onIdle), then
 * every sprite, and finally turns the per-frame counters into sounds. A Movable claims its
 * destination cell as soon as a move begins and marks its source cell as being exited until its
 * path passes a set step, so getBlock sees both cells as taken. Cell changes wake nearby movers
 * through botherProcessing, and completing the level records the score and builds the result text.
 */
package com.calneza.moleminer;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//--------------------------------------------------------------------------------------------------
// >>> LevelInPlay <<<
// Holds the gameplay state and code for a single level.
//--------------------------------------------------------------------------------------------------
public class LevelInPlay implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	//----------------------------------------------------------------------------------------------
	// Here be all game-likeness, including the game grid and level itself, All things Block, the
	// player itself, etc.
	//----------------------------------------------------------------------------------------------
	
	class SquareSolidBlock extends Block implements Serializable
	{
		/**
		 * Square, always-solid block with no curved corners, so rocks and balloons never roll off
		 * it. Containers, traps, safes and the exit build on it and override solidity or explosion
		 * handling where they differ.
		 */
		private static final long serialVersionUID = 1L;
		@Override boolean isCurvedTopLeft() {return false;}
		@Override boolean isCurvedTopRight() {return false;}
		@Override boolean isCurvedBotLeft() {return false;}
		@Override boolean isCurvedBotRight() {return false;}
		@Override boolean isSolid(Block whoWantsToKnow) {return true;}
	}
	
	/**
	 * Ice keeps sliding once pushed. onPush stores the push direction in cached_dx/cached_dy, and
	 * each onMoveComplete starts another move the same way until testMove fails. When it stops, a
	 * second testMove with pushing allowed can shove whatever stopped it, stoppedIceCount records
	 * the stop, and onNewtonsCradleMoveComplete gives subclasses a hook. Touching the player while
	 * moving kills the player.
	 */
	class IceSquare extends Movable implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int cached_dx = 0;
		int cached_dy = 0;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.ice_block, canvas, x, y);}
		@Override boolean isCurvedTopLeft() {return false;}
		@Override boolean isCurvedTopRight() {return false;}
		@Override boolean isCurvedBotLeft() {return false;}
		@Override boolean isCurvedBotRight() {return false;}
		@Override boolean isSolid(Block whoWantsToKnow) {return true;}
		@Override void onTouchPlayer() {player.die(false);}
		@Override void onIdle() {}
		@Override boolean onPush(int dx, int dy)
		{
			// This only tests and does not push anything further along; the pusher's testMove
			// calls beginMove on this block once this returns true.
			boolean canMove = testMove(dx, dy, false, false);
			if (canMove)
			{
				cached_dx = dx;
				cached_dy = dy;
			}
			return canMove;
		}
		@Override boolean onMoveComplete()
		{
			// The base call returns false when the block has just come to rest inside a
			// DynamiteBlock and set it off, and the slide must not continue then.
			if (!super.onMoveComplete()) return false;
			if (testMove(cached_dx, cached_dy, false, false))
			{
				beginMove(cached_dx, cached_dy);
			}
			else
			{
				// With pushing allowed, a blocked slide can pass its motion on: ice sliding right
				// into a pushable block moves that block one cell, while the ice itself stays
				// where it is, because only the pushed block's beginMove is called and the return
				// value is ignored.
				testMove(cached_dx, cached_dy, true, false);
				stoppedIceCount++;
				onNewtonsCradleMoveComplete();
			}
			return true;
		}
		void onNewtonsCradleMoveComplete() {}
	}
	
	/**
	 * Black ice bounces back and forth: when a slide stops, the hook reverses the stored direction
	 * and slides back if the reverse move, with pushing allowed, succeeds.
	 */
	class BlackIceSquare extends IceSquare implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.black_ice_square, canvas, x, y);}
		BlackIceSquare(int dx, int dy)
		{
			// Only a single orthogonal unit step is stored, and it is stored negated. (0, 0) or a
			// diagonal leaves cached_dx/cached_dy at zero, so the block starts at rest; (-1, 0)
			// stores cached_dx = 1.
			if ((Math.abs(dx) == 1 && dy == 0) || (Math.abs(dy) == 1 && dx == 0))
			{
				cached_dx = -dx;
				cached_dy = -dy;
			}
		}
		/**
		 * A zero or diagonal cached direction is cleared instead of bounced. For a direction like
		 * (1, 0) the reverse move (-1, 0) is tried with pushing allowed; if it succeeds the cache
		 * becomes (-1, 0) and that move begins, otherwise the block stays put with the old cache.
		 */
		@Override void onNewtonsCradleMoveComplete()
		{
			if ((cached_dx != 0 && cached_dy == 0) || (cached_dy != 0 && cached_dx == 0))
			{
				if (testMove(-cached_dx, -cached_dy, true, false))
				{
					cached_dx = -cached_dx;
					cached_dy = -cached_dy;
					beginMove(cached_dx, cached_dy);
				}
			}
			else
			{
				cached_dx = 0;
				cached_dy = 0;
			}
		}
		private boolean firstOnIdle = false;
		/**
		 * On the first idle frame the hook runs once, so a block built with a direction moves
		 * without being pushed. BlackIceRounded(-1, 0) stores cached_dx = 1, the hook negates it
		 * back to -1 and slides left, the direction given to the constructor.
		 */
		@Override void onIdle()
		{
			super.onIdle();
			if (firstOnIdle == false)
			{
				firstOnIdle = true;
				onNewtonsCradleMoveComplete();
			}
		}
	}
	
	/**
	 * Edible blocks are passable only for a block whose runtime class is exactly Player; every
	 * other asker, including rocks and mongy-crushing movers, finds them solid. The comparison is
	 * on getClass, not instanceof.
	 */
	abstract class Edible extends Block implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override boolean isSolid(Block whoWantsToKnow) {return (whoWantsToKnow.getClass() == Player.class) ? false : true;}
	}
	
	/**
	 * A falling block that explodes when it lands: after the Rock gravity step, a vertical path
	 * that was in use on the previous idle frame but not now triggers onExplode. Exploding
	 * replaces it with explosionResidue (a Diamond here), blasts the eight neighbours, spawns a
	 * large Explosion sprite and kills the player or any Mongy within the 3x3 area.
	 */
	class TonicWaterBlock extends Rock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * This field hides Rock's field of the same name, so Rock.onIdle updating its own copy
		 * during super.onIdle does not spoil the landing check below.
		 */
		protected boolean wasMovingVerticallyLastFrame = false;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.tonic_block, canvas, x, y);}
		@Override boolean isCurvedTopLeft() {return false;}
		@Override boolean isCurvedTopRight() {return false;}
		@Override boolean isCurvedBotLeft() {return false;}
		@Override boolean isCurvedBotRight() {return false;}
		@Override void onIdle()
		{
			// After changeInto has destroyed it, idle processing stops so the block cannot explode
			// a second time.
			if (destroyed) return;
			super.onIdle();
			if (!pathY.inUse && wasMovingVerticallyLastFrame)
			{
				onExplode();
			}
			wasMovingVerticallyLastFrame = pathY.inUse;
		}
		/**
		 * Blasts one neighbour at an offset. The occupant's onExplode decides: true means the
		 * caller empties the cell, false means the block survives (diamond, key, safe, exit, trap,
		 * player) or handled things itself, such as a neighbouring tonic block that runs its own
		 * explosion and so chains. WALL_CELL, returned off-grid on non-wrapping levels, is
		 * skipped.
		 */
		private void explodeCell(int dx, int dy)
		{
			Cell c = getGridCell(x + dx, y + dy);
			if (c != WALL_CELL && c._occupiedBy != null && c._occupiedBy.onExplode())
			{
				c.setOccupiedBy(null);
				LevelInPlay.this.view.onLevelGridCellChanged(x + dx, y + dy);
			}
		}
		protected Block explosionResidue() {return new Diamond();}
		/**
		 * A moving block has already claimed the cell one step along its path, so the test
		 * position adds pathX.d and pathY.d, wrapped modulo the grid size: x = 0 moving left on a
		 * 20-wide grid gives (0 - 1 + 20) % 20 = 19. It explodes only if that cell holds it
		 * directly or inside a BlockContainer; otherwise it returns true and the caller clears the
		 * cell.
		 */
		@Override boolean onExplode()
		{
			int testX, testY;
			testX = (pathX.inUse) ? (x + pathX.d + sizeInBlocks.x) % sizeInBlocks.x : x;
			testY = (pathY.inUse) ? (y + pathY.d + sizeInBlocks.y) % sizeInBlocks.y : y;
			Cell c = grid[testX][testY];
			if (c._occupiedBy == this || c.isBlockContainerAndContains() == this)
			{
				// A block resting in an ElectroBlock first lets that container drop its flicker
				// sprite, because changeInto below replaces the whole cell, container included.
				if (c._occupiedBy instanceof ElectroBlock)
				{
					ElectroBlock eb = (ElectroBlock)c._occupiedBy;
					eb.onExplode();
				}
				// changeInto moves this block's own coordinates to the landing cell, so the
				// neighbour blasts, the Explosion and the kill test that follow are centred there
				// rather than on the cell it left.
				changeInto(explosionResidue(), testX, testY);
				explodeCell(-1, -1);
				explodeCell(-1, 0);
				explodeCell(-1, 1);
				explodeCell(0, -1);
				explodeCell(0, 1);
				explodeCell(1, -1);
				explodeCell(1, 0);
				explodeCell(1, 1);
				// The Sprite constructor adds the explosion to sprites, so the reference is not
				// kept.
				new LevelInPlay.Explosion(x, y, false);
				SeeIfExplosionKilledAnything(x, y);
				explosionsCount++;
				// false tells a calling explodeCell not to clear the cell, which now holds the
				// residue.
				return false;
			}
			return true;
		}
	}
	
	/**
	 * A rocket flies upward: while the cell above is free (the player counts as blocking) it
	 * starts another straight rocket path, and once blocked it stops processing. Like the tonic
	 * block it explodes when its vertical motion ends, but leaves nothing behind; only its top
	 * corners are curved.
	 */
	class Rocket extends TonicWaterBlock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.rocket, canvas, x, y);}
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override protected Block explosionResidue() {return null;}
		@Override void onIdle()
		{
			// botherProcessing is cleared when the upward test fails and is set again when a
			// nearby cell changes, so a blocked rocket is only retried after something around it
			// moves.
			if (!destroyed && botherProcessing && !pathY.inUse)
			{
				if (testMove(0, -1, false, true))
				{
					beginMove(null, Path.PATH_ROCKET_STRAIGHT);
				}
				else
				{
					botherProcessing = false;
				}
			}
			if (!destroyed)
			{
				if  (!pathY.inUse && wasMovingVerticallyLastFrame)
				{
					onExplode();
				}
				wasMovingVerticallyLastFrame = pathY.inUse;
			}
		}
	}
	
	/**
	 * Solid, square, harmless to the player. It moves one cell per push in any direction testMove
	 * allows, does not chain pushes on to a further block, and has no idle behaviour, so it never
	 * falls.
	 */
	class PushableBlock extends Movable implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.pbsquare, canvas, x, y);}
		@Override boolean isCurvedTopLeft() {return false;}
		@Override boolean isCurvedTopRight() {return false;}
		@Override boolean isCurvedBotLeft() {return false;}
		@Override boolean isCurvedBotRight() {return false;}
		@Override boolean isSolid(Block whoWantsToKnow) {return true;}
		@Override void onTouchPlayer() {}
		@Override boolean onPush(int dx, int dy) {return testMove(dx, dy, false, false);}
		@Override void onIdle() {}
	}
	
	class PushableBlockRounded extends PushableBlock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.pbrounded, canvas, x, y);}
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
	}
	
	/**
	 * A balloon rises instead of falling, slides diagonally up around a curved lower corner of the
	 * block above it, and can be pushed only sideways.
	 */
	class Balloon extends Movable implements Serializable
	{
		private static final long serialVersionUID = 1L;
		boolean wasPushed = false;

		int animFrame = R.drawable.balloon1;

		Balloon()
		{
		}

		@Override void draw(Canvas canvas, int x, int y)
		{
			Graphics.draw(animFrame, canvas, x, y);
		}
		
		/**
		 * The frame comes from the vertical path step before the base update advances it: steps 4
		 * to 13 show the second image, 20 to 29 the third, anything else the first.
		 */
		@Override void updatePos()
		{
			if (pathY.step >= 4 && pathY.step <= 13)
			{
				animFrame = R.drawable.balloon2;
			}
			else if (pathY.step >= 20 && pathY.step <= 29)
			{
				animFrame = R.drawable.balloon3;
			}
			else
			{
				animFrame = R.drawable.balloon1;
			}
			super.updatePos();
		}

		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
		@Override boolean isSolid(Block whoWantsToKnow) {return true;}
		@Override void onTouchPlayer() {}
		@Override boolean onPush(int dx, int dy)
		{
			// Vertical pushes are refused. A horizontal push is tested with pushing allowed, so a
			// balloon can shove a further movable; wasPushed then makes the next idle frame skip
			// the sideways check once instead of sleeping.
			if (dy != 0)
				wasPushed = false;
			else
				wasPushed = testMove(dx, 0, true, false);
			return wasPushed;
		}

		@Override void onIdle()
		{
			// Rising comes first: if the cell above is free (the player counts as blocking), a
			// straight balloon path starts.
			if (destroyed || !botherProcessing || pathY.inUse) return;
			if (testMove(0, -1, false, true))
			{
				beginMove(null, Path.PATH_BALLOON_STRAIGHT);
				return;
			}
			if (!pathX.inUse)
			{
				if (wasPushed)
				{
					wasPushed = false;
					return;
				}
				// When not already moving sideways, a curved bottom-left or bottom-right corner on
				// the block above lets the balloon move up and to that side, which needs both the
				// side cell and the diagonal cell free.
				Block above = getAdjacentBlock(0, -1);
				if (above != null)
				{
					if (above.isCurvedBotLeft())
					{
						if (testMove(-1, 0, false, true) && testMove(-1, -1, false, true))
						{
							beginMove(Path.PATH_BALLOON_X_LEFT, Path.PATH_BALLOON_Y_CURVE);
							return;
						}
					}
					if (above.isCurvedBotRight())
					{
						if (testMove(1, 0, false, true) && testMove(1, -1, false, true))
						{
							beginMove(Path.PATH_BALLOON_X_RIGHT, Path.PATH_BALLOON_Y_CURVE);
							return;
						}
					}
				}
			}
			// Nothing to do, so the balloon sleeps until a neighbouring cell change sets
			// botherProcessing again.
			botherProcessing = false;
		}
	}
	
	/**
	 * A container that explodes when a movable finishes its move inside it (see
	 * Movable.onMoveComplete). On exploding it destroys what it holds, becomes a Diamond and
	 * blasts its eight neighbours, like the tonic block.
	 */
	class DynamiteBlock extends BlockContainer implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override void draw(Canvas canvas, int x, int y)
		{
			Graphics.draw(R.drawable.dynamite_block, canvas, x, y);
			drawContained(canvas, x, y);
		}
		/**
		 * Solid to the player, to tonic blocks and rockets (a Rocket is a TonicWaterBlock), and to
		 * everything once it holds a movable; other movables such as rocks may fall in.
		 */
		@Override boolean isSolid(Block whoWantsToKnow) {return (whoWantsToKnow instanceof Player || whoWantsToKnow instanceof TonicWaterBlock || contains != null);}
		private void explodeCell(int dx, int dy)
		{
			Cell c = getGridCell(x + dx, y + dy);
			if (c != WALL_CELL && c._occupiedBy != null && c._occupiedBy.onExplode())
			{
				c.setOccupiedBy(null);
				LevelInPlay.this.view.onLevelGridCellChanged(x + dx, y + dy);
			}
		}
		@Override boolean onExplode()
		{
			if (contains != null)
			{
				destroyBlock(contains);
				contains = null;
			}
			changeInto(new Diamond());
			explodeCell(-1, -1);
			explodeCell(-1, 0);
			explodeCell(-1, 1);
			explodeCell(0, -1);
			explodeCell(0, 1);
			explodeCell(1, -1);
			explodeCell(1, 0);
			explodeCell(1, 1);
			new LevelInPlay.Explosion(x, y, false);
			SeeIfExplosionKilledAnything(x, y);
			explosionsCount++;
			return false;
		}
	}
	
	/**
	 * An egg is a rock that cracks when it lands. stopFalling starts a 100-tick hatch timer
	 * instead of counting a rock impact, and only the first landing counts; when the timer runs
	 * out the egg vanishes and a Mongy sprite appears at its cell.
	 */
	class Egg extends Rock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int hatching = 0;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw((hatching > 0) ? R.drawable.egg_cracked : R.drawable.egg, canvas, x, y);}
		@Override void onIdle()
		{
			if (destroyed) return;
			super.onIdle();
			if (hatching > 0)
			{
				--hatching;
				if (hatching == 0)
				{
					// An egg resting inside a container is not the cell's occupant, so it is
					// unlinked from the container and destroyed directly; changeInto would empty
					// the whole cell and remove the container.
					if (grid[x][y]._occupiedBy instanceof BlockContainer)
					{
						BlockContainer bc = (BlockContainer)grid[x][y]._occupiedBy;
						bc.contains = null;
						destroyBlock(this);
						this.forceRedraw();
					}
					else
					{
						changeInto(null);
					}
					new Mongy(x, y);
				}
			}
		}
		/**
		 * This replaces Rock.stopFalling, so an egg landing bumps crackedEggCount and never
		 * stoppedRockCount; the egg impact sound comes from onTick.
		 */
		@Override void stopFalling()
		{
			if (hatching == 0)
			{
				hatching = 100;
				forceRedraw();
				crackedEggCount++;
			}
		}
	}
	
	/**
	 * An empty electro block lets movables fall or slide in, and is solid once it holds one. The
	 * player can enter an empty one and is killed in Player.onMoveComplete; Dervishes and Mongies
	 * treat an empty one as open, and a Mongy that stops in one is electrocuted.
	 */
	class ElectroBlock extends BlockContainer implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override boolean isSolid(Block whoWantsToKnow) {return (contains != null) ? true : false;}
		@Override boolean onExplode()
		{
			// Removes the flicker sprite found at this block's pixel position. Removing during a
			// for-each loop works here only because the loop breaks straight after, before the
			// iterator is used again.
			for (Sprite s : sprites)
			{
				if (s instanceof ElectroblockFlicker && s.x == this.x * BLOCK_SIZE && s.y == this.y * BLOCK_SIZE)
				{
					sprites.remove(s);
					break;
				}
			}
			return super.onExplode();
		}
		@Override void draw(Canvas canvas, int x, int y)
		{
			Graphics.draw(R.drawable.electro_block, canvas, x, y);
			drawContained(canvas, x, y);
		}
	}
	
	/**
	 * Explosion sprite: it plays the 16-image sequence for 12 ticks and then removes itself from
	 * sprites.
	 */
	class Explosion extends Sprite implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int timeToLive;
		/**
		 * A large explosion is 128 pixels square: shifting it one cell up and left (wrapped on
		 * wrapping axes) and then 16 more pixels centres it over the 96-pixel 3x3 blast area. A
		 * small one is one block square.
		 */
		Explosion(int x, int y, boolean small)
		{
			animSeq = ExplosionAnimationSequence;
			Point p = new Point(x, y);
			if (!small) gameCoordTranslate(p, -1, -1, p);
			this.x = p.x * BLOCK_SIZE - 16;
			this.y = p.y * BLOCK_SIZE - 16;
			cy = cx = (small) ? BLOCK_SIZE : 128;
			timeToLive = 12;
			Sound.playExplosion();
		}
		@Override void onTick()
		{
			super.onTick();
			// Removing itself here is one reason onTick walks sprites by index rather than with an
			// iterator.
			if (--timeToLive == 0) sprites.remove(this);
		}
	}

	/**
	 * Overlay on each checkpoint that loops through four 12-frame phases. While any movable moved
	 * in the previous frame the animation is held at frame 0, the same condition under which
	 * Checkpoint.isSolid blocks the player.
	 */
	class CheckpointFlash extends Sprite implements Serializable
	{
		private static final long serialVersionUID = 1L;
		CheckpointFlash(int x, int y)
		{
			animSeq = CheckpointFlashAnimationSequence;
			this.x = x * BLOCK_SIZE;
			this.y = y * BLOCK_SIZE;
			cy = BLOCK_SIZE;
			cx = BLOCK_SIZE;
		}
		@Override void onTick()
		{
			if (anyMovablesMovedLastFrame)
				animFrame = 0;
			super.onTick();
		}
	}
	
	static final int[] ExplosionAnimationSequence = new int[]
	{
		R.drawable.explosion1,
		R.drawable.explosion2,
		R.drawable.explosion3,
		R.drawable.explosion4,
		R.drawable.explosion5,
		R.drawable.explosion6,
		R.drawable.explosion7,
		R.drawable.explosion8,
		R.drawable.explosion9,
		R.drawable.explosion10,
		R.drawable.explosion11,
		R.drawable.explosion12,
		R.drawable.explosion13,
		R.drawable.explosion14,
		R.drawable.explosion15,
		R.drawable.explosion16,
	};
	
	/**
	 * Each image is held for three ticks, giving a 12-tick ping-pong loop of images 1, 2, 3, 2;
	 * the other two Dervish sequences follow the same pattern.
	 */
	static final int[] Dervish1AnimationSequence = new int[]
	{
		R.drawable.dervish1_1,
		R.drawable.dervish1_1,
		R.drawable.dervish1_1,
		R.drawable.dervish1_2,
		R.drawable.dervish1_2,
		R.drawable.dervish1_2,
		R.drawable.dervish1_3,
		R.drawable.dervish1_3,
		R.drawable.dervish1_3,
		R.drawable.dervish1_2,
		R.drawable.dervish1_2,
		R.drawable.dervish1_2,
	};

	static final int[] Dervish2AnimationSequence = new int[]
	{
		R.drawable.dervish2_1,
		R.drawable.dervish2_1,
		R.drawable.dervish2_1,
		R.drawable.dervish2_2,
		R.drawable.dervish2_2,
		R.drawable.dervish2_2,
		R.drawable.dervish2_3,
		R.drawable.dervish2_3,
		R.drawable.dervish2_3,
		R.drawable.dervish2_2,
		R.drawable.dervish2_2,
		R.drawable.dervish2_2,
	};

	static final int[] Dervish3AnimationSequence = new int[]
	{
		R.drawable.dervish3_1,
		R.drawable.dervish3_1,
		R.drawable.dervish3_1,
		R.drawable.dervish3_2,
		R.drawable.dervish3_2,
		R.drawable.dervish3_2,
		R.drawable.dervish3_3,
		R.drawable.dervish3_3,
		R.drawable.dervish3_3,
		R.drawable.dervish3_2,
		R.drawable.dervish3_2,
		R.drawable.dervish3_2,
};
	
	/**
	 * Entries of 0 are idle frames. ElectroblockFlicker only advances past a 0 entry with a 10%
	 * chance per tick, so each burst starts after a random wait and then plays straight through.
	 */
	static final int[] ElectroblockFlickerAnimationSequence = new int[]
	{
		0,
		0,
		0,
		0,
		R.drawable.electro_block2,
		R.drawable.electro_block2,
		R.drawable.electro_block2,
		0,
		R.drawable.electro_block2,
		0,
		0,
		R.drawable.electro_block2,
		R.drawable.electro_block2,
	};

	/**
	 * Four phases of 12 entries each: 0, black fill, 0, white fill, for 48 frames per loop.
	 */
	static final int[] CheckpointFlashAnimationSequence = new int[]
	{
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
		R.drawable.checkpoint_fill_black,
	    R.drawable.checkpoint_fill_black,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
		R.drawable.checkpoint_fill_white,
	    R.drawable.checkpoint_fill_white,
	};


	static final int[] MongyAnimationSequence = new int[]
	{
		R.drawable.mongy3,
		R.drawable.mongy4,
		R.drawable.mongy5,
		R.drawable.mongy4,
		R.drawable.mongy3,
		R.drawable.mongy2,
		R.drawable.mongy1,
		R.drawable.mongy2,
	};
	
	/**
	 * Mongy.die sets animFrame to the last index so the first onTick wraps it to 0, and sets the
	 * countdown to the length, so the 33 entries play once and the sprite is then removed.
	 */
	static final int[] MongyDeathAnimationSequence = new int[]
	{
		R.drawable.mongy_die1,	// 0
		R.drawable.mongy_die1,	// 1
		R.drawable.mongy1,
		R.drawable.mongy1,
		R.drawable.mongy_die1,	// 4
		R.drawable.mongy_die1,	// 5
		R.drawable.mongy1,
		R.drawable.mongy1,
		R.drawable.mongy_die1,	// 8
		R.drawable.mongy_die1,	// 9
		R.drawable.mongy1,
		R.drawable.mongy1,
		R.drawable.mongy_die1,	// 12
		R.drawable.mongy1,
		R.drawable.mongy_die1,	// 14
		R.drawable.mongy1,
		R.drawable.mongy_die1,	// 16
		R.drawable.mongy1,
		R.drawable.mongy_die1,	// 18
		R.drawable.mongy1,
		R.drawable.mongy_die2,	// 20
		R.drawable.mongy_die2,
		R.drawable.mongy_die3,
		R.drawable.mongy_die3,
		R.drawable.mongy_die4,
		R.drawable.mongy_die4,
		R.drawable.mongy_die5,
		R.drawable.mongy_die5,
		R.drawable.mongy_die6,
		R.drawable.mongy_die7,	// 29
		R.drawable.mongy_die8,
		R.drawable.mongy_die9,
		R.drawable.mongy_die10,	// 32
	};
	
	/**
	 * Base for overlays that move by the pixel rather than by cell. Constructing one adds it to
	 * sprites, which onTick walks each frame, so the list must exist before any sprite is built;
	 * the level constructor creates it before parsing. x and y are pixels, cx and cy the size, and
	 * onTick advances animFrame, wrapping to 0 past the end of animSeq.
	 */
	class Sprite implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int animFrame;
		int[] animSeq;
		int x;
		int y;
		int cy;
		int cx;
		Sprite()
		{
			sprites.add(this);
		}
		void onTick()
		{
			if (++animFrame >= animSeq.length) animFrame = 0;
		}
		/**
		 * Straight-line pixel distance to the player's wrapped position. On a wrapping axis a gap
		 * over half the level is measured the other way round: on a 640-pixel-wide level a gap of
		 * 500 becomes 140.
		 */
		int distanceFromPlayer()
		{
			int xDist = Math.abs(this.x - player.getPixelX());
			if (level.wrapX && xDist > sizeInPixels.x/2)
			{
				xDist = sizeInPixels.x - xDist;
			}
			int yDist = Math.abs(this.y - player.getPixelY());
			if (level.wrapY && yDist > sizeInPixels.y/2)
			{
				yDist = sizeInPixels.y - yDist;
			}
			return (int)Math.sqrt((xDist * xDist) + (yDist * yDist));
		}
		void draw(Canvas canvas, int x, int y)
		{
			Graphics.draw(animSeq[animFrame], canvas, x, y);
		}
	}
	
	/**
	 * A Dervish follows the edges of open space. dx and dy hold plus or minus 1 (SPIRIT_STEP/2)
	 * and each tick moves 2 pixels per unit, wrapping at the level edges. It is a 20-pixel square
	 * inside 32-pixel cells, so it decides turns when its leading or trailing edge is flush with a
	 * cell side. Entering a trap of its own type turns the trap into a Diamond, scores, and
	 * removes the Dervish; touching the player kills the player.
	 */
	class Dervish extends Sprite implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final int SPIRIT_STEP = 2;
		int type;
		boolean followLeft;
		int dx, dy;
		Dervish(int x, int y, int type)
		{
			this.type = type;
			this.animSeq = (type == 3) ? Dervish3AnimationSequence : (type == 2) ? Dervish2AnimationSequence : Dervish1AnimationSequence;
			this.x = x * BLOCK_SIZE;
			this.y = y * BLOCK_SIZE;
			cy = 20;
			cx = 20;
			followLeft = false;
			// followLeft is false here, so every Dervish starts moving left (dx = -1).
			dx = (followLeft) ? SPIRIT_STEP/2 : -SPIRIT_STEP/2;
			dy = 0;
		}
		Block getAdjacentBlock(int dx, int dy)
		{
			return LevelInPlay.this.getBlock(x / BLOCK_SIZE, y / BLOCK_SIZE, dx, dy);
		}
		/**
		 * Called once for every Dervish after the whole grid is built. If the cells to the left,
		 * above and up-left are all open, the Dervish is moved 12 pixels right and down into the
		 * bottom-right corner of its cell and set moving right.
		 */
		void initialAlign()
		{
			if (canMove(-1, 0) && canMove(0, -1) && canMove(-1, -1))
			{
				x += BLOCK_SIZE - cx;
				y += BLOCK_SIZE - cy;
				dx = SPIRIT_STEP/2;
				dy = 0;
			}
		}
		/**
		 * Only a trap whose type equals this Dervish's type counts, both as open space and as the
		 * cell that captures it.
		 */
		boolean trapTest(Block b)
		{
			if (b instanceof DervishTrap)
			{
				DervishTrap trap = (DervishTrap)b;
				if (trap.type == type)
					return true;
			}
			return false;
		}
		boolean electroblockTest(Block b)
		{
			if (b instanceof ElectroBlock)
			{
				ElectroBlock eb = (ElectroBlock)b;
				if (eb.contains == null)
					return true;
			}
			return false;
		}
		/**
		 * Open means empty, earth, the player, an empty ElectroBlock or a trap of its own type.
		 * Neighbours are taken from the cell holding the sprite's top-left pixel.
		 */
		boolean canMove(int dx, int dy)
		{
			Block b = getAdjacentBlock(dx, dy);
			return (b == null || b instanceof Earth || b instanceof Player || electroblockTest(b) || trapTest(b));
		}
		@Override void onTick()
		{
			super.onTick();
			// Moving left, at x % 32 == 12 the sprite has just fully entered a cell: a trap there
			// captures it, and otherwise it turns up if the cell above is open. At x % 32 == 0 it
			// is flush with the left side and turns down if the cell ahead is blocked. Moving
			// right uses the mirrored offsets and turns.
			if (dx != 0)
			{
				if (x % BLOCK_SIZE == ((dx == SPIRIT_STEP/2) ? 0 : BLOCK_SIZE - cx))
				{
					Block b = getAdjacentBlock(0, 0);
					if (trapTest(b))
					{
						b.changeInto(new Diamond());
						sprites.remove(this);
						player.score += SCORE_TRAP_DERVISH;
						Sound.playDervishTrapped();
						return;
					}
					// With followLeft false, the preferred turn from horizontal motion is dy = dx:
					// moving left turns up, moving right turns down.
					if (canMove(0, (followLeft) ? -dx : dx))
					{
						dy = (followLeft) ? -dx : dx;
						dx = 0;
					}
				}
				else if (x % BLOCK_SIZE == ((dx == SPIRIT_STEP/2) ? BLOCK_SIZE - cx : 0))
				{
					// At the far edge with the way ahead blocked it turns the other way, dy = -dx,
					// so a Dervish moving left against a wall heads down.
					if (!canMove(dx, 0))
					{
						dy = (followLeft) ? dx : -dx;
						dx = 0;
					}
				}
			}
			else if (dy != 0)
			{
				if (y % BLOCK_SIZE == ((dy == SPIRIT_STEP/2) ? 0 : BLOCK_SIZE - cy))
				{
					Block b = getAdjacentBlock(0, 0);
					if (trapTest(b))
					{
						b.changeInto(new Diamond());
						sprites.remove(this);
						player.score += SCORE_TRAP_DERVISH;
						Sound.playDervishTrapped();
						return;
					}
					if (canMove((followLeft) ? dy : -dy, 0))
					{
						dx = (followLeft) ? dy : -dy;
						dy = 0;
					}
				}
				else if (y % BLOCK_SIZE == ((dy == SPIRIT_STEP/2) ? BLOCK_SIZE - cy : 0))
				{
					if (!canMove(0, dy))
					{
						dx = (followLeft) ? -dy : dy;
						dy = 0;
					}
				}
			}
			
			// The player's square is its cell position plus the path offset on any axis in motion;
			// the Dervish is tested as a 16-pixel square at its own position.
			if (TestSquaresForTouching(
					player.x * BLOCK_SIZE + ((player.pathX.inUse) ? player.pixelOffset.x : 0),
					player.y * BLOCK_SIZE + ((player.pathY.inUse) ? player.pixelOffset.y : 0), BLOCK_SIZE,
					x, y, 16))
			{
				player.die(false);
			}
			
			// Motion is applied after the turn decisions and wraps by whole level widths, so x
			// stays in 0 to sizeInPixels.x - 1.
			if (dx != 0)
			{
				x += dx * 2;
				if (x < 0) x += sizeInPixels.x; else if (x >= sizeInPixels.x) x -= sizeInPixels.x;
			}
			if (dy != 0)
			{
				y += dy * 2;
				if (y < 0) y += sizeInPixels.y; else if (y >= sizeInPixels.y) y -= sizeInPixels.y;
			}
			
			// Keeps the smallest Dervish distance seen; -1 means none recorded yet.
			int pixelsFromPlayer = distanceFromPlayer();
			if (pixelsFromPlayer < LevelInPlay.this.nearestDervish || LevelInPlay.this.nearestDervish == -1)
				LevelInPlay.this.nearestDervish = pixelsFromPlayer;
		}
	}
	
	/**
	 * Trap for Dervishes of one type: it counts toward the level's diamond total at load, survives
	 * explosions, and becomes a Diamond when a matching Dervish enters it.
	 */
	class DervishTrap extends SquareSolidBlock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int type;
		DervishTrap(int type)
		{
			this.type = type;
		}
		@Override boolean onExplode() {return false;}
		@Override void draw(Canvas canvas, int x, int y)
		{
			Graphics.draw((type == 3) ? R.drawable.dervishtrap3 : (type == 2) ? R.drawable.dervishtrap2 : R.drawable.dervishtrap1, canvas, x, y);
		}
	}
	
	/**
	 * Survives explosions and counts toward the diamond total at load. Eating a Key of the same
	 * type turns every safe of that type into a Diamond through transmogrifySafesToDiamonds.
	 */
	class Safe extends SquareSolidBlock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int type;
		Safe(int type)
		{
			this.type = type;
		}
		@Override boolean onExplode() {return false;}
		@Override void draw(Canvas canvas, int x, int y)
		{
			Graphics.draw((type == 3) ? R.drawable.safe3 : (type == 2) ? R.drawable.safe2 : R.drawable.safe1, canvas, x, y);
		}
	}
	
	class ElectroblockFlicker extends Sprite implements Serializable
	{
		private static final long serialVersionUID = 1L;
		ElectroblockFlicker(int x, int y)
		{
			this.animSeq = ElectroblockFlickerAnimationSequence;
			this.x = x * BLOCK_SIZE;
			this.y = y * BLOCK_SIZE;
			cy = BLOCK_SIZE;
			cx = BLOCK_SIZE;
		}
		@Override void onTick()
		{
			if (animSeq[animFrame] != 0 || Math.random() < 0.1)
			{
				super.onTick();
			}
			int pixelsFromPlayer = distanceFromPlayer();
			if (pixelsFromPlayer < LevelInPlay.this.nearestElectroblock || LevelInPlay.this.nearestElectroblock == -1)
				LevelInPlay.this.nearestElectroblock = pixelsFromPlayer;
		}
	}
	
	/**
	 * A Mongy chases the player one cell at a time. While remainingDistance is positive it moves 4
	 * pixels per tick, and at each cell it picks a direction toward the player (the shorter way
	 * round on wrapping axes), on one axis only. A random detour is taken with probability
	 * randomness, which rises by 0.25 when it is stuck and falls by 0.05 after each normal step,
	 * kept between MONGY_RANDOMNESS_MIN and MAX. It dies to moving non-player movables, to
	 * standing in an ElectroBlock, or to explosions.
	 */
	class Mongy extends Sprite implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int dx = 0;
		int dy = 0;
		int remainingDistance = 0;
		float randomness = MONGY_RANDOMNESS_MIN;
		boolean mongyDead = false;
		int mongyDeathAnimationCountdown;
		Movable movableThatKilledMongy = null;
		Mongy(int x, int y)
		{
			this.animSeq = MongyAnimationSequence;
			this.x = x * BLOCK_SIZE;
			this.y = y * BLOCK_SIZE;
			cy = BLOCK_SIZE;
			cx = BLOCK_SIZE;
		}
		/**
		 * Only empty cells, the player and empty ElectroBlocks are open, so earth blocks a Mongy,
		 * unlike a Dervish. A being-exited mover also counts as a block through getBlock.
		 */
		boolean canMove(int dx, int dy)
		{
			int gridx = x / BLOCK_SIZE;
			int gridy = y / BLOCK_SIZE;
			Block b = LevelInPlay.this.getBlock(gridx, gridy, dx, dy);
			return (b == null || b instanceof Player) ? true : (b instanceof ElectroBlock) ? (((ElectroBlock)b).contains == null) ? true : false : false;
		}
		/**
		 * Score and slain count change only while the level is unfinished and the player alive.
		 */
		void die()
		{
			mongyDead = true;
			if (!levelCompleted && !player.playerDead)
			{
				player.score += SCORE_KILL_MONGY;
				player.mongiesSlain++;
			}
			// The death sequence replaces the walk loop; see the sequence's note for how the
			// last-index start and the countdown make it play once.
			this.animSeq = MongyDeathAnimationSequence;
			this.animFrame = MongyDeathAnimationSequence.length - 1;
			mongyDeathAnimationCountdown = MongyDeathAnimationSequence.length;
		}
		boolean testForMongyDeath(Block b)
		{
			// Returns mongyDead, so it is also true if the Mongy was already dead; callers chain
			// checks and stop at the first true. Only a non-player movable that is moving and
			// overlaps the Mongy's 32-pixel square kills it.
			if (b instanceof Movable)
			{
				Movable m = (Movable)b;
				if (!(m instanceof Player) && m.isMoving)
				{
					if (TestSquaresForTouching(
							m.x*BLOCK_SIZE + ((m.pathX.inUse) ? m.pixelOffset.x : 0),
							m.y*BLOCK_SIZE + ((m.pathY.inUse) ? m.pixelOffset.y : 0), BLOCK_SIZE,
							x, y, BLOCK_SIZE))
					{
						die();
						movableThatKilledMongy = m;
						Sound.playSplatterDeath();
					}
				}
			}
			return mongyDead;
		}
		@Override void onTick()
		{
			super.onTick();
			
			if (!mongyDead)
			{
				// Each step is 4 pixels and a cell move sets remainingDistance to 32, so the Mongy
				// is back on a cell boundary after 8 ticks.
				if (remainingDistance > 0)
				{
					if (dx != 0)
					{
						x += dx * 4;
						if (x < 0)
							x += sizeInPixels.x;
						else if (x >= sizeInPixels.x )
							x -= sizeInPixels.x;
					}
					if (dy != 0)
					{
						y += dy * 4;
						if (y < 0)
							y += sizeInPixels.y;
						else if (y >= sizeInPixels.y )
							y -= sizeInPixels.y;
					}
					remainingDistance -= 4;
				}

				// The cell under the sprite's top-left pixel. A Mongy that has stopped on an
				// ElectroBlock dies there; otherwise a moving block that owns or is leaving this
				// cell can crush it.
				Cell testCell1 = grid[(x / BLOCK_SIZE) % sizeInBlocks.x][(y / BLOCK_SIZE) % sizeInBlocks.y];
				if (remainingDistance == 0 && testCell1._occupiedBy instanceof ElectroBlock)
				{
					// He electrocuted! (Excitement)
					die();
					Sound.playElectrocutionDeath();
				}
				else
				{
					if (!testForMongyDeath(testCell1._occupiedBy))
					{
						if (!testForMongyDeath(testCell1._beingExitedBy))
						{
							if (remainingDistance != 0)
							{
								// Mid-step the sprite also overlaps the next cell to the right or
								// below, whichever way it is heading, which is why abs(dx) and
								// abs(dy) are added rather than dx and dy.
								Cell testCell2 = grid[((x / BLOCK_SIZE) + java.lang.Math.abs(dx) + sizeInBlocks.x) % sizeInBlocks.x]
								                           [((y / BLOCK_SIZE) + java.lang.Math.abs(dy) + sizeInBlocks.y) % sizeInBlocks.y];
								if (!testForMongyDeath(testCell2._occupiedBy))
								{
									testForMongyDeath(testCell2._beingExitedBy);
								}
							}
						}
					}
				}
				if (!mongyDead)
				{
					if (TestSquaresForTouching(
							player.x * BLOCK_SIZE + ((player.pathX.inUse) ? player.pixelOffset.x : 0),
							player.y * BLOCK_SIZE + ((player.pathY.inUse) ? player.pixelOffset.y : 0), BLOCK_SIZE,
							x, y, BLOCK_SIZE))
					{
						player.die(false);
					}
					
					int pixelsFromPlayer = distanceFromPlayer();
					if (pixelsFromPlayer < LevelInPlay.this.nearestMongy || LevelInPlay.this.nearestMongy == -1)
						LevelInPlay.this.nearestMongy = pixelsFromPlayer;
				}

				if (!mongyDead && remainingDistance == 0)
				{
					// Continue on his way
					
					// Find our current grid position (rounding to nearest block)
					int nearestX = (x + 16) / BLOCK_SIZE;
					nearestX %= sizeInBlocks.x;
					int nearestY = (y + 16) / BLOCK_SIZE;
					nearestY %= sizeInBlocks.y;
					
					dy = dx = 0;

					// Follow player if possible
					if (level.wrapX == false)
					{
						// Level does not wrap - head towards player
						if (nearestX < player.x)
							dx = 1;
						else if (nearestX > player.x)
							dx = -1;
					}
					else
					{
						// Level wraps in X - we will take the shortest route to the player
						int diffx = (sizeInBlocks.x + player.x - nearestX) % sizeInBlocks.x;	// Distance from Mongy to player measured in X, accounting for wrap of X
						if (diffx > sizeInBlocks.x / 2)			// Player is closer the other way round - head left
							dx = -1;
						else if (diffx != 0)					// Not the same X column - head right
							dx = 1;
					}
					if (level.wrapY == false)
					{
						// Level does not wrap - head towards player
						if (nearestY < player.y)
							dy = 1;
						else if (nearestY > player.y)
							dy = -1;
					}
					else
					{
						// Level wraps in Y - we will take the shortest route to the player
						int diffy = (sizeInBlocks.y + player.y - nearestY) % sizeInBlocks.y;	// Distance from Mongy to player measured in Y, accounting for wrap of Y
						if (diffy > sizeInBlocks.y / 2)			// Player is closer the other way round - head up
							dy = -1;
						else if (diffy != 0)					// Not the same Y row - head down
							dy = 1;
					}
								
					// A diagonal is never taken: a blocked axis is dropped first, and if both are
					// open one is dropped at random.
					if (dx != 0 && dy != 0)
					{
						// Must choose one of horizontal or vertical and try just that one
						if (canMove(dx, 0) == false)
							dx = 0;
						else if (canMove(0,dy) == false)
							dy = 0;
						else
						{
							// He can go in either direction
							// 50:50 chance he'll choose either
							double rand = Math.random();
							if (rand < 0.5)
								dy = 0;
							else
								dx = 0;
						}
					}

					// Randomness - time to throw in the unexpected
					if (Math.random() < randomness)
					{
						int direction = (int)(Math.random() * 4);
						int[] xdirs = {-1,1,0,0};
						int[] ydirs = {0,0,-1,1};
						int ddx = xdirs[direction];
						int ddy = ydirs[direction];
						if (canMove(ddx, ddy))
						{
							remainingDistance = BLOCK_SIZE;
							dx = ddx;
							dy = ddy;
							return;
						}
					}
					
					// When dx and dy are both 0 (same cell as the player), canMove(0, 0) tests the
					// Mongy's own cell; if that passes it waits 8 ticks in place while
					// remainingDistance counts down.
					if (canMove(dx, dy))
					{
						remainingDistance = BLOCK_SIZE;
						randomness = Math.max(randomness - 0.05f, MONGY_RANDOMNESS_MIN);
					}
					else
					{
						// Oh no, it looks like Mongy is stuffed. Derp.
						dx = 0;
						// Being stuck raises the chance of a random detour next time, e.g. 0.05
						// becomes 0.30, then 0.55, then 0.80 at most.
						dy = 0;
						randomness = Math.min(randomness + 0.25f, MONGY_RANDOMNESS_MAX);
					}
				}
			}
			// Counts down the death sequence and removes the sprite when it finishes.
			if (mongyDead && mongyDeathAnimationCountdown > 0)
			{
				if (--mongyDeathAnimationCountdown == 0)
					sprites.remove(this);
			}
		}
	}
	
	/**
	 * Bounds on a Mongy's chance per cell of taking a random direction.
	 */
	static final float MONGY_RANDOMNESS_MIN = 0.05f;
	static final float MONGY_RANDOMNESS_MAX = 0.80f;
	
	/**
	 * A square cell block that can hold one Movable in contains: a movable moving into it is
	 * recorded through onEntry instead of taking the cell. The contained block is drawn by the
	 * container only while it is not moving, since a moving block draws itself.
	 */
	class BlockContainer extends SquareSolidBlock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		Movable contains;
		/**
		 * Always solid to the player and solid to everything once it holds something; an empty one
		 * accepts other movables.
		 */
		@Override boolean isSolid(Block whoWantsToKnow) {return (contains != null) ? true : (whoWantsToKnow instanceof Player) ? true : false;}
		void onEntry(Movable mover) {contains = mover;}
		void drawContained(Canvas canvas, int x, int y)
		{
			if (contains != null && contains.isMoving == false) contains.draw(canvas, x, y);
		}
	}
	
	/**
	 * Diggable earth: edible, and scores SCORE_EARTH when the player's move onto it completes.
	 */
	class Earth extends Edible implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override boolean isCurvedTopLeft() {return false;}
		@Override boolean isCurvedTopRight() {return false;}
		@Override boolean isCurvedBotLeft() {return false;}
		@Override boolean isCurvedBotRight() {return false;}
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.earth, canvas, x, y);}
	}
	
	/**
	 * Survives explosions, since onExplode returns false and the caller keeps it. Eating one
	 * scores SCORE_DIAMOND and lowers the diamonds count that completeLevel checks for the time
	 * bonus; all four corners are curved so rocks roll off it.
	 */
	class Diamond extends Edible implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
		@Override boolean onExplode() {return false;}
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.emerald, canvas, x, y);}
	}
	
	/**
	 * Scores SCORE_SAPPHIRE when eaten and is counted separately from diamonds, in
	 * sapphiresInitially and sapphiresCollected.
	 */
	class Sapphire extends Edible implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.sapphire, canvas, x, y);}
	}
	
	/**
	 * A falling, rolling boulder, also the base of eggs and tonic blocks. Each idle frame with
	 * botherProcessing set, testGravity tries to fall straight down, else rolls off a curved top
	 * corner below, else sleeps; the end of a vertical move calls stopFalling. Touching the player
	 * while moving kills the player.
	 */
	class Rock extends Movable implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
		@Override boolean isSolid(Block whoWantsToKnow) {return true;}
		@Override void onTouchPlayer() {player.die(false);}
		@Override void draw(Canvas canvas, int x, int y) {Graphics.rock.draw(canvas, x, y, angle);}
		protected boolean wasMovingVerticallyLastFrame = false;
		/**
		 * Random starting angle in steps of 10 degrees, 0 to 350.
		 */
		Rock() {angle = ((int)(Math.random() * 36)) * 10;}
		@Override boolean onPush(int dx, int dy)
		{
			// Only horizontal pushes, with no push passed on to a further block; the push sets a
			// spin of 10 degrees per step in the push direction.
			if (dy != 0) return false;
			angularMomentum = dx * 10;
			return testMove(dx, 0, false, false);
		}
		void stopFalling()
		{
			stoppedRockCount++;
		}
		/**
		 * Falling uses allowPlayerToBlockMove false, so Player.isSolid decides whether the player
		 * stops it.
		 */
		void testGravity()
		{
			if (testMove(0, 1, false, false))
			{
				// Spin is halved when a fall starts, e.g. 10 becomes 5; below 10 it is left alone.
				if (java.lang.Math.abs(angularMomentum) >= 10)
				{
					angularMomentum /= 2;
				}
				beginMove(null, Path.PATH_ROCKFALL_STRAIGHT);
				return;
			}
			else if (!pathX.inUse)
			{
				Block below = getAdjacentBlock(0, 1);
				if (below != null)
				{
					if (below.isCurvedTopLeft())
					{
						if (testMove(-1, 0, false, true) && testMove(-1, 1, false, true))
						{
							beginMove(Path.PATH_ROCKROLL_X_LEFT, Path.PATH_ROCKROLL_Y);
							angularMomentum = -10;
							// Rolling off straight after a fall counts as a bounce, which plays
							// the impact sound in onTick.
							if (wasMovingVerticallyLastFrame) bouncingRockCount++;
							return;
						}
					}
					if (below.isCurvedTopRight())
					{
						if (testMove(1, 0, false, true) && testMove(1, 1, false, true))
						{
							beginMove(Path.PATH_ROCKROLL_X_RIGHT, Path.PATH_ROCKROLL_Y);
							angularMomentum = 10;
							if (wasMovingVerticallyLastFrame) bouncingRockCount++;
							return;
						}
					}
				}		
			}
			botherProcessing = false;
		}
		@Override void onIdle()
		{
			if (botherProcessing && !pathY.inUse && !destroyed)
			{
				testGravity();
			}
			// A vertical path in use on the previous idle frame but not now means the rock has
			// just landed.
			if (wasMovingVerticallyLastFrame && !pathY.inUse) stopFalling();
			wasMovingVerticallyLastFrame = pathY.inUse;
			// Counts rocks falling this frame; onTick plays the falling sound while any do.
			if (pathY.inUse) movingRockCount++;
		}
	}
	
	/**
	 * The exit survives explosions and draws its enabled image once exitActivated is set.
	 */
	class ExitBlock extends SquareSolidBlock implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Passable only to the player and only after activateExits; the player's completed move
		 * onto it completes the level.
		 */
		@Override boolean isSolid(Block whoWantsToKnow) {return (!exitActivated || !(whoWantsToKnow instanceof Player));}
		@Override boolean onExplode() {return false;}
		@Override void draw(Canvas canvas, int x, int y)
		{
			int resId = R.drawable.exit_disabled;
			if (exitActivated) resId = R.drawable.exit1;
			Graphics.draw(resId, canvas, x, y);
		}
	}
	
	/**
	 * Base of everything placed in a cell. x and y are grid coordinates, the four curve flags tell
	 * rocks and balloons which corners they can roll off, and isSolid answers per asking block.
	 */
	abstract class Block implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int x;
		int y;
		boolean isMoving = false;
		abstract boolean isCurvedTopLeft();
		abstract boolean isCurvedTopRight();
		abstract boolean isCurvedBotLeft();
		abstract boolean isCurvedBotRight();
		abstract boolean isSolid(Block whoWantsToKnow);
		void draw(Canvas canvas, int x, int y) {}
		void forceRedraw(){LevelInPlay.this.view.onLevelGridCellChanged(x, y);}
		void changeInto(Block b) {changeInto(b, x, y);}
		/**
		 * Destroys this block (for a movable, unregistering it from movers and its cells), moves
		 * its coordinates to newX/newY, places the replacement there with the same coordinates and
		 * redraws that cell. Passing null just empties the cell.
		 */
		void changeInto(Block b, int newX, int newY)
		{
			destroyBlock(this);
			x = newX;
			y = newY;
			Cell c = grid[x][y];
			if (b != null)
			{
				b.x = this.x;
				b.y = this.y;
			}
			c.setOccupiedBy(b);
			this.forceRedraw();
		}
		/**
		 * true tells the caller to empty the cell; blocks that survive or handle an explosion
		 * themselves return false.
		 */
		boolean onExplode() {return true;}
	}
	
	/**
	 * Curve flags are one bit per corner; the side values combine two bits: TOP = 1 + 2 = 3, LEFT
	 * = 1 + 4 = 5, RIGHT = 2 + 8 = 10, BOTTOM = 4 + 8 = 12, ALL = 15.
	 */
	class Wall extends Block implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public static final int WF_CURVE_TOPLEFT = 1;
		public static final int WF_CURVE_TOPRIGHT = 2;
		public static final int WF_CURVE_BOTLEFT = 4;
		public static final int WF_CURVE_BOTRIGHT = 8;
		public static final int WF_CURVE_ALL = 15;
		public static final int WF_CURVE_TOP = 3;
		public static final int WF_CURVE_LEFT = 5;
		public static final int WF_CURVE_RIGHT = 10;
		public static final int WF_CURVE_BOTTOM = 12;
		int wallId;
		int maskId;
		int curveFlags;
		Wall(int wallId, int curveFlags, int maskId)
		{
			this.wallId = wallId;
			this.maskId = maskId;
			this.curveFlags = curveFlags;

		}
		@Override boolean isCurvedTopLeft() {return bitTest(curveFlags, WF_CURVE_TOPLEFT);}
		@Override boolean isCurvedTopRight() {return bitTest(curveFlags, WF_CURVE_TOPRIGHT);}
		@Override boolean isCurvedBotLeft() {return bitTest(curveFlags, WF_CURVE_BOTLEFT);}
		@Override boolean isCurvedBotRight() {return bitTest(curveFlags, WF_CURVE_BOTRIGHT);}
		@Override boolean isSolid(Block whoWantsToKnow) {return true;}
		/**
		 * True only when every bit of flags is set in mask. With curveFlags 5: testing 1 gives 5 &
		 * 1 = 1, true; testing 2 gives 0, false.
		 */
		boolean bitTest(int mask, int flags) {return (flags == (mask & flags)) ? true : false;}
	}
	
	/**
	 * Survives explosions. Eating it scores SCORE_KEY and turns every safe of the same type into a
	 * Diamond; only its top-left and bottom-right corners are curved.
	 */
	class Key extends Edible implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int type;
		Key(int type)
		{
			this.type = type;
		}
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return false;}
		@Override boolean isCurvedBotLeft() {return false;}
		@Override boolean isCurvedBotRight() {return true;}
		@Override boolean onExplode() {return false;}
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw((type == 3) ? R.drawable.key3 : (type == 2) ? R.drawable.key2 : R.drawable.key1, canvas, x, y);}
	}
	
	class Checkpoint extends Edible implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
		/**
		 * Solid to everything except the player, who is blocked only in frames after any movable
		 * moved; other Edibles stop the player on no such condition.
		 */
		@Override boolean isSolid(Block whoWantsToKnow) {return (whoWantsToKnow instanceof Player) ? anyMovablesMovedLastFrame : true;}
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.checkpoint, canvas, x, y);}
		/**
		 * Finds this checkpoint's flash sprite by pixel position and removes it; the break right
		 * after removal keeps the for-each iterator from being used again.
		 */
		void killFlash()
		{
			for (Sprite s : sprites)
			{
				if (s instanceof CheckpointFlash && s.x == this.x * BLOCK_SIZE && s.y == this.y * BLOCK_SIZE)
				{
					sprites.remove(s);
					break;
				}
			}
		}
		@Override boolean onExplode()
		{
			killFlash();
			return super.onExplode();
		}
	}

	/**
	 * Ice with all corners curved, so rocks and balloons can roll off it.
	 */
	class IceRounded extends IceSquare implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.ice_block_rounded, canvas, x, y);}
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
	}

	class BlackIceRounded extends BlackIceSquare implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Override void draw(Canvas canvas, int x, int y) {Graphics.draw(R.drawable.black_ice_rounded, canvas, x, y);}
		BlackIceRounded(int dx, int dy)
		{
			super(dx, dy);
		}
		@Override boolean isCurvedTopLeft() {return true;}
		@Override boolean isCurvedTopRight() {return true;}
		@Override boolean isCurvedBotLeft() {return true;}
		@Override boolean isCurvedBotRight() {return true;}
	}

	/**
	 * _occupiedBy is the block that owns the cell, which for a moving movable is its destination;
	 * _beingExitedBy is a movable still leaving it. Changing either wakes the movers in the 3x3
	 * area around the outgoing block, or around the incoming one when the slot was empty, so
	 * sleeping rocks recheck gravity.
	 */
	class Cell implements Serializable
	{
		private static final long serialVersionUID = 1L;
		Block _occupiedBy;
		Movable _beingExitedBy;
		/**
		 * Uses the old block's own coordinates, not this cell's, which can differ for a block that
		 * has just moved on.
		 */
		void setOccupiedBy(Block b)
		{
			if (_occupiedBy != b)
			{
				if (_occupiedBy != null)
					MarkAdjacentBotherProcessings(_occupiedBy.x, _occupiedBy.y);
				else if (b != null)
					MarkAdjacentBotherProcessings(b.x, b.y);
			}
			_occupiedBy = b;
		}
		void setBeingExitedBy(Movable m)
		{
			if (_beingExitedBy != m)
			{
				if (_beingExitedBy != null)
					MarkAdjacentBotherProcessings(_beingExitedBy.x, _beingExitedBy.y);
				else if (m != null)
					MarkAdjacentBotherProcessings(m.x, m.y);
			}
			_beingExitedBy = m;
		}
		Cell(Block b){setOccupiedBy(b);}
		/**
		 * The movable held by a container in this cell, or null for any other occupant.
		 */
		Movable isBlockContainerAndContains()
		{
			if (_occupiedBy instanceof BlockContainer)
			{
				BlockContainer bc = (BlockContainer)_occupiedBy;
				return bc.contains;
			}
			return null;
		}
	}
	
	/**
	 * Base for anything that moves between cells along Paths. beginMove sets the pathX/pathY
	 * usages, claims the destination cell and marks the source as being exited; each updatePos
	 * then advances one step per axis, writes pixelOffset, clears the being-exited marks once a
	 * path reaches stepToClearBeingExitedBys, and on the last step updates x/y and calls
	 * onMoveComplete. botherProcessing lets idle logic sleep until neighbours change; moversIndex
	 * is the slot in movers, or ITEM_DOES_NOT_EXIST.
	 */
	abstract class Movable extends Block implements Serializable
	{
		private static final long serialVersionUID = 1L;
		Point pixelOffset = new Point();
		int angularMomentum = 0;
		float angle = 0;
		Path.Usage pathX = new Path.Usage();
		Path.Usage pathY = new Path.Usage();
		abstract void onTouchPlayer();
		abstract boolean onPush(int dx, int dy);
		boolean destroyed = false;
		boolean wasMovingLastFrame = false;
		boolean botherProcessing = true;
		int moversIndex = ITEM_DOES_NOT_EXIST;
		abstract void onIdle();
		Block getAdjacentBlock(int dx, int dy)
		{
			return getBlock(x, y, dx, dy);
		}
		/**
		 * Wraps on wrapping axes; on a non-wrapping axis an off-grid result leaves the coordinate
		 * unchanged, so x = 19 + 1 on a 20-wide level stays 19.
		 */
		void updateGridPos(int dx, int dy)
		{
			int px = x + dx;
			int py = y + dy;
			
			if (px >= sizeInBlocks.x)
			{
				if (level.wrapX)
					px -= sizeInBlocks.x;
				else
					px = x;
			}
			else if (px < 0)
			{
				if (level.wrapX)
					px = sizeInBlocks.x + px;
				else
					px = x;
			}
			
			if (py >= sizeInBlocks.y)
			{
				if (level.wrapY)
					py -= sizeInBlocks.y;
				else
					py = y;
			}
			else if (py < 0)
			{
				if (level.wrapY)
					py = sizeInBlocks.y + py;
				else
					py = y;
			}
			
			this.x = px;
			this.y = py;
		}
		/**
		 * Runs after each axis finishes. Only when both are done (isMoving false) is landing in a
		 * DynamiteBlock checked; that sets it off and returns false so subclasses skip follow-up
		 * moves. Otherwise the mover is woken for its next idle check.
		 */
		boolean onMoveComplete()
		{
			if (!isMoving)
			{
				Cell c = grid[x][y];
				if (c._occupiedBy instanceof DynamiteBlock)
				{
					DynamiteBlock dynamite = (DynamiteBlock)c._occupiedBy;
					dynamite.onExplode();
					return false;
				}
			}
			botherProcessing = true;
			return true;
		}
		/**
		 * A movable hit by a blast is removed and the cell cleared.
		 */
		@Override boolean onExplode()
		{
			changeInto(null);
			return true;
		}
		/**
		 * The X step runs before onIdle and the Y step after it, so idle logic sees a horizontal
		 * move that ended this frame as finished but a vertical one as still running. A destroyed
		 * movable does nothing.
		 */
		void updatePos()
		{
			if (!destroyed)
			{
				boolean wasMoving = isMoving;
				if (pathX.inUse)
				{
					angle += angularMomentum;
					// Path.steps holds the pixel offset for each step; the post-increment leaves
					// step counting steps already taken.
					pixelOffset.x = pathX.path.steps[pathX.step++];
					// Once the path is far enough along, the source cell (and for a diagonal the
					// cell on the other axis) stops counting this block as leaving, so others may
					// enter.
					if (pathX.clearedBeingExitedBys == false && pathX.step >= pathX.path.stepToClearBeingExitedBys)
					{
						Cell previousCell = grid[x][y];
						if (previousCell._beingExitedBy == this)
							previousCell.setBeingExitedBy(null);
						if (pathY.inUse)
						{
							Cell previousSecondCell = getGridCell(x, y + pathY.d);
							if (previousSecondCell != null && previousSecondCell._beingExitedBy == this)
								previousSecondCell.setBeingExitedBy(null);
						}
						pathX.clearedBeingExitedBys = true;
					}
					if (pathX.step >= pathX.path.numSteps)
					{
						this.updateGridPos(pathX.d, 0);
						pathX.reset();
						// isMoving stays true if the other axis is still running.
						isMoving = pathX.inUse | pathY.inUse;
						pixelOffset.x = 0;
						LevelInPlay.this.view.onLevelGridCellChanged(x, y);
						onMoveComplete();
					}
				}
				onIdle();
				if (pathY.inUse)
				{
					if (java.lang.Math.abs(angularMomentum) > 0)
					{
						angle += angularMomentum;
						if (Math.random() < 0.2)
						{
							if (angularMomentum > 0)
							{
								--angularMomentum;
							}
							else
							{
								++angularMomentum;
							}
						}
					}
					pixelOffset.y = pathY.path.steps[pathY.step++];
					if (pathY.clearedBeingExitedBys == false && pathY.step >= pathY.path.stepToClearBeingExitedBys)
					{
						Cell previousCell = grid[x][y];
						if (previousCell._beingExitedBy == this)
							previousCell.setBeingExitedBy(null);
						if (pathX.inUse)
						{
							Cell previousSecondCell = getGridCell(x + pathX.d, y);
							if (previousSecondCell != null && previousSecondCell._beingExitedBy == this)
								previousSecondCell.setBeingExitedBy(null);
						}
						pathY.clearedBeingExitedBys = true;
					}
					if (pathY.step >= pathY.path.numSteps)
					{
						this.updateGridPos(0, pathY.d);
						pathY.reset();
						isMoving = pathX.inUse | pathY.inUse;
						pixelOffset.y = 0;
						LevelInPlay.this.view.onLevelGridCellChanged(x, y);
						onMoveComplete();
					}
				}
				// A move that ended this frame still counts, which Player.isSolid relies on to let
				// a just-landed rock finish into the player's cell.
				wasMovingLastFrame = isMoving || wasMoving;
				anyMovablesMovedLastFrame |= wasMovingLastFrame;
			}
		}
		/**
		 * Decides whether a move by (dx, dy) is possible, allowing for a move already running. The
		 * direct neighbour is tested, and if a path is in use, also the cell at the combined
		 * offset where the move would end. With allowPush, a solid Movable gets onPush and, if it
		 * agrees, is moved: the combined-offset one at once, the direct one only after both checks
		 * pass. allowPlayerToBlockMove makes the player block regardless of Player.isSolid.
		 */
		boolean testMove(int dx, int dy, boolean allowPush, boolean allowPlayerToBlockMove)
		{						
			boolean canMove;
			Movable rememberToPushThis = null;
			
			// An axis already in motion cannot take a new step.
			if (dx != 0 && pathX.inUse) return false;
			if (dy != 0 && pathY.inUse) return false;
			
			// Diagonal pushes are refused.
			if (allowPush && dx != 0 && dy != 0) return false;

			Block b = getAdjacentBlock(dx, dy);
			
			if (b == null)
			{
				canMove = true;
			}
			else if (allowPlayerToBlockMove && (b instanceof Player))
			{
				canMove = false;
			}
			else
			{
				if (b.isSolid(this)) canMove = false; else canMove = true;
				if (!canMove && (b instanceof Movable) && allowPush)
				{
					Movable m = (Movable)b;
					if (m.onPush(dx, dy)) {canMove = true; rememberToPushThis = m;}
				}
			}
			
			if (canMove)
			{
				if (pathX.inUse || pathY.inUse)
				{
					// A rock already falling (pathY.d = 1) testing dx = 1 also checks the cell at
					// (+1, +1) where the combined move ends.
					int ddx = (pathX.inUse ? pathX.d : 0) + dx;
					int ddy = (pathY.inUse ? pathY.d : 0) + dy;
					b = getAdjacentBlock(ddx, ddy);
					if (b == null)
					{
						canMove = true;
					}
					else
					{
						if (b.isSolid(this)) canMove = false; else canMove = true;
						if (!canMove && (b instanceof Movable) && allowPush)
						{
							Movable m = (Movable)b;
							// A diagonal push at the combined offset is reduced to horizontal.
							if (ddx != 0 && ddy != 0)
							{
								ddy = 0;
							}
							if (m.onPush(ddx, ddy))
							{
								m.beginMove(ddx, ddy);
								canMove = true;
							}
						}
					}
				}
			}

			// The direct neighbour is only moved once every check has passed, so a refused move
			// leaves it in place.
			if (canMove && rememberToPushThis != null)
			{
				rememberToPushThis.beginMove(dx, dy);
			}
			
			return canMove;
		}
		/**
		 * Maps signs to the standard one-cell paths; a zero component leaves that axis alone, so a
		 * second axis can be added to a running move.
		 */
		void beginMove(int dx, int dy)
		{
			if (destroyed) return;
			Path px = null, py = null;
			if (dx < 0) px = Path.PATH_LEFT_OR_UP;
			else if (dx > 0) px = Path.PATH_RIGHT_OR_DOWN;
			if (dy < 0) py = Path.PATH_LEFT_OR_UP;
			else if (dy > 0) py = Path.PATH_RIGHT_OR_DOWN;
			beginMove(px, py);
		}
		/**
		 * A null Path keeps that axis as it is. Refused for a destroyed movable.
		 */
		void beginMove(Path px, Path py)
		{
			if (destroyed) return;
			
			// If we are already moving, we need to inform the cell we moved from that our exit has been cancelled.
			if (this.isMoving)
			{
				// Adding an axis changes the destination, so the old destination cell is released;
				// if it is still on the path it is marked as being exited, and a container there
				// forgets this block.
				Cell newCell = getGridCell(x + pathX.d, y + pathY.d);
				if (newCell._occupiedBy == this)
				{
					newCell.setOccupiedBy(null);
					if (pathX.inUse == false || pathY.inUse == false || (pathX.inUse == true && pathX.clearedBeingExitedBys == true) || (pathY.inUse == true && pathY.clearedBeingExitedBys == true))
					{
						newCell.setBeingExitedBy(this);
					}
				}
				else if (newCell._occupiedBy instanceof BlockContainer)
				{
					BlockContainer bc = (BlockContainer)newCell._occupiedBy;
					if (bc.contains == this) bc.contains = null;
				}
			}
			
			// Set the new path
			if (px != null) pathX.set(px);
			if (py != null) pathY.set(py);
			isMoving = pathX.inUse | pathY.inUse;
			
			// Mark the cell we are leaving as being exited by us
			Cell exitingCellRef = grid[x][y];
			
			// The source cell is marked as being exited unless a running path has already passed
			// its clear step.
			if (isMoving == false || ((pathX.inUse == false || pathX.clearedBeingExitedBys == false) && (pathY.inUse == false || pathY.clearedBeingExitedBys == false)))
			{
				exitingCellRef.setBeingExitedBy(this);
			}
			// And forget that he was ever in our cell
			if (exitingCellRef._occupiedBy == this)
			{
				exitingCellRef.setOccupiedBy(null);
			}
			else if (exitingCellRef._occupiedBy instanceof BlockContainer)
			{
				BlockContainer bc = (BlockContainer)exitingCellRef._occupiedBy;
				if (bc.contains == this) bc.contains = null;
			}
			// For two-part diagonal movements, also mark the additional cell being passed as being exited
			if (px == null && pathX.inUse)
			{
				// For a diagonal built from a running axis plus a new one, the remaining corner of
				// the 2x2 area is also marked, since the block sweeps through it.
				if (pathX.clearedBeingExitedBys == false)
				{
					Cell additionalCell = getGridCell(x, y + pathY.d);
					additionalCell.setBeingExitedBy(this);
				}
			}
			if (py == null && pathY.inUse)
			{
				if (pathY.clearedBeingExitedBys == false)
				{
					Cell additionalCell = getGridCell(x + pathX.d, y);
					additionalCell.setBeingExitedBy(this);
				}
			}
			// The destination is claimed at once, or entered if it holds a container, so other
			// blocks see it taken for the whole move.
			Cell newCell = getGridCell(x + pathX.d, y + pathY.d);
			if (newCell._occupiedBy instanceof BlockContainer)
			{
				BlockContainer bc = (BlockContainer)newCell._occupiedBy;
				bc.onEntry(this);
			}
			else
			{
				newCell.setOccupiedBy(this);
			}
			LevelInPlay.this.view.onLevelGridCellChanged(x, y);
		}
		/**
		 * Pixel rectangle without wrapping, so it can extend past the level edge.
		 */
		public void getPixelRect(Rect r)
		{
			r.left = x * BLOCK_SIZE + pixelOffset.x;
			r.right = r.left + BLOCK_SIZE;
			r.top = y * BLOCK_SIZE + pixelOffset.y;
			r.bottom = r.top + BLOCK_SIZE;
		}
		/**
		 * Pixel x wrapped into the level on wrapping levels: x = 0 with offset -10 on a 640-pixel
		 * level gives 630.
		 */
		public int getPixelX()
		{
			return (level.wrapX) ? ((x * BLOCK_SIZE + pixelOffset.x) + sizeInPixels.x) % sizeInPixels.x : (x * BLOCK_SIZE + pixelOffset.x);
		}
		public int getPixelY()
		{
			return (level.wrapY) ? ((y * BLOCK_SIZE + pixelOffset.y) + sizeInPixels.y) % sizeInPixels.y : (y * BLOCK_SIZE + pixelOffset.y);
		}
	}
	
	class Player extends Movable implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int score;
		public int sapphiresCollected;
		public int mongiesSlain;
		boolean playerDead = false;
		boolean playHasBegun = false;
		boolean playHasRestarted = false;
		int gameExitCountdown;
		int playerFrameId = R.drawable.mole_turning_center;
		int turningPosition = turnindex_mole_down;
		int playerFrameIndex= 0;
		int animStep = 0;
		int dxPrevious = 0;
		int dyPrevious = 0;
		@Override boolean isCurvedTopLeft() {return false;}
		@Override boolean isCurvedTopRight() {return false;}
		@Override boolean isCurvedBotLeft() {return false;}
		@Override boolean isCurvedBotRight() {return false;}
		/**
		 * To a movable, the player is solid only if that movable did not move last frame, or while
		 * the player pushes a rock or egg. A resting rock therefore never starts falling onto the
		 * player, but a falling one continues into the player's cell, where the overlap test
		 * kills.
		 */
		@Override boolean isSolid(Block whoWantsToKnow) {return (whoWantsToKnow instanceof Movable) ? (!((Movable)whoWantsToKnow).wasMovingLastFrame || pushingRockOrEgg) : true;}
		Player()
		{
		}
		@Override void onTouchPlayer()
		{
		}
		@Override boolean onPush(int dx, int dy)
		{
			return false;
		}
		@Override boolean onExplode()
		{
			return false;
		}
		/**
		 * Ignored once dead or after completing the level. A suicide while playHasBegun is set and
		 * playHasRestarted is not ends after a countdown of 1 with no explosion; any other death
		 * explodes at the player and counts down 60 frames.
		 */
		void die(boolean wasSuicide)
		{
			if (player.playerDead) return;
			if (!levelCompleted)
			{
				playerDead = true;
				if (wasSuicide && player.playHasBegun && !player.playHasRestarted)
				{
					gameExitCountdown = 1;
					Sound.clearNicholasThroat();
				}
				else
				{
					gameExitCountdown = 60;
					new LevelInPlay.Explosion(x, y, false);
					Sound.setNicholasDeathSpeech(wasSuicide);
				}
			}
		}
		/**
		 * Collision check: a movable that owns the player's cell, or the cell the player is moving
		 * into, is tested for pixel overlap while the player's paths have not passed their clear
		 * step; a hit calls its onTouchPlayer, which kills for rocks and ice.
		 */
		@Override void onIdle()
		{
			if (playerDead || levelCompleted) return;
			Cell c = grid[x][y];
			if (c._occupiedBy != this)
			{
				if (c._occupiedBy instanceof Movable)
				{
					if (pathX.inUse == false || pathX.clearedBeingExitedBys == false)
					{
						if (pathY.inUse == false || pathY.clearedBeingExitedBys == false)
						{
							testForPlayerDeath(c._occupiedBy);
						}
					}
				}
			}
			// Don't bother testing square he's moving to if the square he's aleady on
			// can kill him.
			if (playerDead) return;
			if (this.isMoving)
			{
				c = getGridCell(x + (pathX.inUse ? pathX.d : 0), y + (pathY.inUse ? pathY.d : 0));
				if (c._occupiedBy != this)
				{
					if (c._occupiedBy instanceof Movable)
					{
						if (pathX.inUse == false || pathX.clearedBeingExitedBys == false)
						{
							if (pathY.inUse == false || pathY.clearedBeingExitedBys == false)
							{
								testForPlayerDeath(c._occupiedBy);
							}
						}
					}
				}
			}
		}
		/**
		 * Only a moving non-player movable can hurt; both squares use their cell position plus the
		 * path offsets on moving axes. Returns playerDead for chained checks.
		 */
		boolean testForPlayerDeath(Block b)
		{
			if (b instanceof Movable)
			{
				Movable m = (Movable)b;
				if (!(m instanceof Player) && m.isMoving)
				{
					if (TestSquaresForTouching(
							x*BLOCK_SIZE + ((pathX.inUse) ? pixelOffset.x : 0),
							y*BLOCK_SIZE + ((pathY.inUse) ? pixelOffset.y : 0), BLOCK_SIZE,
							m.x*BLOCK_SIZE + ((m.pathX.inUse) ? m.pixelOffset.x : 0),
							m.y*BLOCK_SIZE + ((m.pathY.inUse) ? m.pixelOffset.y : 0), BLOCK_SIZE))
					{
						m.onTouchPlayer();
					}
				}
			}
			return playerDead;
		}
		/**
		 * Direction is read before the base update, which resets a path when its last step
		 * completes, so the last frame of a move still animates.
		 */
		@Override void updatePos()
		{
			int dx = pathX.d;
			int dy = pathY.d;
			
			super.updatePos();
			
			if (dx != 0 || dy != 0)
			{
				playHasRestarted = true;
				playHasBegun = true;
				
				// Same direction or mid-turn advances the animation every second call. A new
				// direction starts at the pose facing the old way; each step then moves one
				// compass pose toward the new way, choosing at random when both ways round are
				// equal, and -1 ends the turn. Facing left then moving right goes left, down-left
				// (95% of the time), down, down-right, right, then the walk cycle.
				if ((dx == dxPrevious && dy == dyPrevious) || turningPosition >= 0)
				{
					if (--animStep <= 0)
					{
						animStep = 2;
						if (turningPosition >= 0)
						{
							// Continue turning toe dance
							if (dx < 0)
							{
								switch (turningPosition)
								{
								case turnindex_mole_down: turningPosition = turnindex_mole_down_left; break;
								case turnindex_mole_down_left: case turnindex_mole_up_left: turningPosition = turnindex_mole_left; break;
								case turnindex_mole_left: turningPosition = -1; break;
								case turnindex_mole_up: turningPosition = turnindex_mole_up_left; break;
								case turnindex_mole_up_right: turningPosition = turnindex_mole_up; break;
								case turnindex_mole_right: turningPosition = (Math.random() < 0.95) ? turnindex_mole_down_right : turnindex_mole_up_right; break;
								case turnindex_mole_down_right: turningPosition = turnindex_mole_down; break;
								}
							}
							else if (dx > 0)
							{
								switch (turningPosition)
								{
								case turnindex_mole_down: turningPosition = turnindex_mole_down_right; break;
								case turnindex_mole_down_left: turningPosition = turnindex_mole_down; break;
								case turnindex_mole_left: turningPosition = (Math.random() < 0.95) ? turnindex_mole_down_left : turnindex_mole_up_left; break;
								case turnindex_mole_up_left: turningPosition = turnindex_mole_up; break;
								case turnindex_mole_up: turningPosition = turnindex_mole_up_right; break;
								case turnindex_mole_up_right: case turnindex_mole_down_right: turningPosition = turnindex_mole_right; break;
								case turnindex_mole_right: turningPosition = -1; break;
								}
							}
							else if (dy < 0)
							{
								switch (turningPosition)
								{
								case turnindex_mole_down: turningPosition = (Math.random() < 0.5) ? turnindex_mole_down_left : turnindex_mole_down_right; break;
								case turnindex_mole_down_left: turningPosition = turnindex_mole_left; break;
								case turnindex_mole_left: turningPosition = turnindex_mole_up_left; break;
								case turnindex_mole_up_left: case turnindex_mole_up_right: turningPosition = turnindex_mole_up; break;
								case turnindex_mole_up: turningPosition = -1; break;
								case turnindex_mole_right: turningPosition = turnindex_mole_up_right; break;
								case turnindex_mole_down_right: turningPosition = turnindex_mole_right; break;
								}
							}
							else if (dy > 0)
							{
								switch (turningPosition)
								{
								case turnindex_mole_down: turningPosition = -1; break;
								case turnindex_mole_down_left: case turnindex_mole_down_right: turningPosition = turnindex_mole_down; break;
								case turnindex_mole_left: turningPosition = turnindex_mole_down_left; break;
								case turnindex_mole_up_left: turningPosition = turnindex_mole_left; break;
								case turnindex_mole_up: turningPosition = (Math.random() < 0.5) ? turnindex_mole_up_left : turnindex_mole_up_right; break;
								case turnindex_mole_up_right: turningPosition = turnindex_mole_right; break;
								case turnindex_mole_right: turningPosition = turnindex_mole_down_right; break;
								}
							}
							else turningPosition = -1;
						}
						
						if (turningPosition >= 0)
						{
							// No choice - must turn first
							playerFrameId = animPlayerTurn[turningPosition];
							playerFrameIndex = 0;
						}
						else
						{
							//Normal closed mouth animations

							if (dx < 0) {playerFrameId = animPlayerLeft[playerFrameIndex];}
							else if (dx > 0) {playerFrameId = animPlayerRight[playerFrameIndex];}
							else if (dy < 0) {playerFrameId = animPlayerUp[playerFrameIndex];}
							else {playerFrameId = animPlayerDown[playerFrameIndex];}
							playerFrameIndex = (playerFrameIndex + 1) % 8;
						}
					}
				}
				else
				{
					// Direction changed! Start annoying turning dance.
					if (dxPrevious < 0) turningPosition = turnindex_mole_left;
					else if (dxPrevious > 0) turningPosition = turnindex_mole_right;
					else if (dyPrevious < 0) turningPosition = turnindex_mole_up;
					else turningPosition = turnindex_mole_down;
					// animStep 1 makes the next call advance the turn at once.
					playerFrameId = animPlayerTurn[turningPosition];
					animStep = 1;
				}

				dxPrevious = dx;
				dyPrevious = dy;
			}
		}
	
		/**
		 * Set by tryMove while pushing a rock or egg, so Player.isSolid keeps it from moving into
		 * the player, and cleared when the player's move completes.
		 */
		boolean pushingRockOrEgg = false;
		Block munchedBlock = null;
		/**
		 * munchedBlock was recorded when the move began; its effect is applied only when the move
		 * ends.
		 */
		@Override boolean onMoveComplete()
		{
			LevelInPlay.this.view.onLevelGridCellChanged(x, y);
			if (munchedBlock instanceof Diamond)
			{
				score += SCORE_DIAMOND;
				LevelInPlay.this.diamonds--;
				Sound.playDiamondEat();
			}
			else if (munchedBlock instanceof ExitBlock)
			{
				completeLevel();
			}
			else if (munchedBlock instanceof ElectroBlock)
			{
				die(false);
				Sound.playElectrocutionDeath();
			}
			else if (munchedBlock instanceof Earth)
			{
				score += SCORE_EARTH;
				Sound.playEarthEat();
			}
			else if (munchedBlock instanceof Key)
			{
				score += SCORE_KEY;
				Key key = (Key)munchedBlock;
				transmogrifySafesToDiamonds(key.type);
				Sound.playKeyEat();
			}
			else if (munchedBlock instanceof Sapphire)
			{
				score += SCORE_SAPPHIRE;
				sapphiresCollected++;
				Sound.playSapphireEat();
			}
			else if (munchedBlock instanceof Checkpoint)
			{
				score += SCORE_CHECKPOINT;
				// The checkpoint costs points but never takes the score below 0: 60 - 100 gives 0.
				if (score < 0) score = 0;
				LevelInPlay.this.checkpointMunched = true;
				Sound.playSapphireEat();
				Checkpoint cp = (Checkpoint)munchedBlock;
				cp.killFlash();
			}
			pushingRockOrEgg = false;
			return true;
		}
		/**
		 * Entry point for player input. On success the block in the target cell is remembered
		 * before beginMove puts the player there.
		 */
		boolean tryMove(int dx, int dy, boolean allowPush)
		{
			boolean canMove;
			if (playerDead)
			{
				canMove = false;
			}
			else
			{
				canMove = testMove(dx, dy, allowPush, false);
				if (canMove)
				{
					munchedBlock = getAdjacentBlock(dx, dy);
					beginMove(dx, dy);
					// For a horizontal move, a Rock (eggs and tonic blocks included) leaving the
					// target cell on the same path object as the player means the player is
					// pushing it.
					if (dx != 0 && dy == 0)
					{
						Cell thisCell = getGridCell(x + dx, y);
						if (thisCell._beingExitedBy instanceof Rock)
						{
							Rock adjacentRockOrEgg = (Rock)thisCell._beingExitedBy;
							if (adjacentRockOrEgg.pathX.inUse && adjacentRockOrEgg.pathX.path == this.pathX.path)
							{
								pushingRockOrEgg = true;
							}
						}
					}
				}
			}
			return canMove;
		}
		/**
		 * Marks completion and records the score. The time bonus is added only when diamonds has
		 * reached 0, and traps, safes, dynamite and tonic blocks add to that count at load. The
		 * score is stored through Database; if it equals the level's best and high scores may be
		 * sent, a server sync runs, and beating third place locally or nationally shows a checking
		 * message and extends the countdown to 400.
		 */
		void completeLevel()
		{
			levelCompleted = true;
			levelCompletedThisFrame = true;
			gameExitCountdown = 200;
			Sound.playLevelComplete();
			if (diamonds == 0)
			{
				score += timeBonus;
				level.myLatestScore.timebonus = timeBonus;
				// When the owner id matches Server.userId and the bonus is at least 200, the level
				// id is appended to the comma-separated list and stored: an empty list becomes
				// "17", then "17,23".
				if (level.ownerid == Server.userId && timeBonus >= 200)
				{
				    UserPrefs.ownLevelsCompleted += ((UserPrefs.ownLevelsCompleted.length() > 0) ? "," : "") + level.levelid;
				    UserPrefs.putString(UserPrefs.PREFKEY_OWN_LEVELS_COMPLETED, UserPrefs.ownLevelsCompleted);
				}
			}
			else
			{
				level.myLatestScore.timebonus = 0;
			}
			level.myLatestScore.score = score;
			level.myLatestScore.sapphires = sapphiresCollected;
			level.myLatestScore.slayings = mongiesSlain;
			level.myLatestScore.emeralds = diamonds;
			// Date stamp as year, month, day digits, e.g. 20240315 style.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			level.myLatestScore.timeStamp = dateFormat.format(new Date());
			Database.updateLevelScores(level, true);
			levelCompletedWithPossibleRecord = false;
			levelCompletedWithVerifiedRecord = false;
			levelCompletedRecordText1 = "";
			levelCompletedRecordText2 = "";
			if (Server.canSendHighScore() && score == level.myBestScore.score)
			{
				Server.clientServerSync(true, true);
				if (score > level.localHighScore[2].score || score > level.nationalHighScore[2].score)
				{
					levelCompletedWithPossibleRecord = true;
					levelCompletedRecordText1 = MoleMinerApp.theResources.getString(R.string.lip_checkingserver1);
					levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_checkingserver2);
					gameExitCountdown = 400;
				}
			}
			// Without a possible record, two lines summarise the best known scores, preferring the
			// local table, then national, then world, unless the player still needs to enter
			// initials.
			if (!levelCompletedWithPossibleRecord)
			{
				if (Server.userNeedsToSetInitialsOrClearShareFlag())
				{
					levelCompletedRecordText1 = MoleMinerApp.theResources.getString(R.string.lip_enterinitials1);
					levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_enterinitials2);
				}
				else if (level.localHighScore[0].score > 0)
				{
					levelCompletedRecordText1 = MoleMinerApp.theResources.getString(R.string.lip_localrecord) + ": " + level.localHighScore[0].score;
					if (level.localHighScore[1].score > 0)
					{
						levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_2nd) + ": " + level.localHighScore[1].score +
								((level.localHighScore[2].score > 0) ? "    " + MoleMinerApp.theResources.getString(R.string.lip_3rd) + ": " + level.localHighScore[2].score : "");
					} 
					else if (level.nationalHighScore[0].score > 0 && level.nationalHighScore[0].score != level.localHighScore[0].score)
					{
						levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_nationalrecord) + ": " + level.nationalHighScore[0].score;
					}
					else if (level.globalHighScore[0].score > 0)
					{
						levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_worldrecord) + ": " + level.globalHighScore[0].score;
					}
				}
				else if (level.nationalHighScore[0].score > 0)
				{
					levelCompletedRecordText1 = MoleMinerApp.theResources.getString(R.string.lip_nationalrecord) + ": " + level.nationalHighScore[0].score;
					if (level.nationalHighScore[1].score > 0)
					{
						levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_2nd) + ": " + level.nationalHighScore[1].score +
								((level.nationalHighScore[2].score > 0) ? "    " + MoleMinerApp.theResources.getString(R.string.lip_3rd) + ": " + level.nationalHighScore[2].score : "");
					} 
					else if (level.globalHighScore[0].score > 0)
					{
						levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_worldrecord) + ": " + level.globalHighScore[0].score;
					}
				}
				else if (level.globalHighScore[0].score > 0)
				{
					levelCompletedRecordText1 = MoleMinerApp.theResources.getString(R.string.lip_worldrecord) + ": " + level.globalHighScore[0].score;
					if (level.globalHighScore[1].score > 0)
					{
						levelCompletedRecordText2 = MoleMinerApp.theResources.getString(R.string.lip_2nd) + ": " + level.globalHighScore[1].score +
								((level.globalHighScore[2].score > 0) ? "    " + MoleMinerApp.theResources.getString(R.string.lip_3rd) + ": " + level.globalHighScore[2].score : "");
					} 
				}
			}
			// The closing speech depends on whether every diamond and every sapphire was
			// collected.
			if (diamonds == 0)
			{
				if (sapphiresInitially == 0)
					Sound.setNicholasAllEmeraldsWhenNoSapphiresSpeech();
				else if (sapphiresCollected < sapphiresInitially)
					Sound.setNicholasAllEmeraldsButNotAllSapphiresSpeech();
				else
				{
					Sound.setNicholasAllEmeraldsAndAllSapphiresSpeech();
				}
			}
			else
			{
				Sound.setNicholasLevelCompleteSpeech(levelCompletedWithPossibleRecord);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Counters recording anything important you might like to know each frame.
	//----------------------------------------------------------------------------------------------

	transient int movingRockCount;
	/**
	 * Per-frame counters: onTick zeroes them first, movers and sprites bump them, and the end of
	 * onTick turns them into sounds. transient keeps them out of serialization.
	 */
	transient int stoppedRockCount;
	transient int bouncingRockCount;
	transient int crackedEggCount;
	transient int explosionsCount;
	transient int stoppedIceCount;
	transient boolean playerDeathOccurred;
	transient boolean anyMovablesMovedLastFrame;

	protected static final int MESSAGE_POSITION_DEFAULT = 0;
	protected static final int MESSAGE_POSITION_TOP = 1;
	protected static final int MESSAGE_POSITION_BOTTOM = -1;

	protected static final int PROGRESS_DISPLAY_NOTHING = 0;
	protected static final int PROGRESS_DISPLAY_WAIT_JUST_ONE_MOMENT = 1;
	protected static final int PROGRESS_DISPLAY_PERCENTAGE_REQUIRED = 2;
	protected static final int PROGRESS_DISPLAY_CHECKPOINT_MUNCHED = 3;
	protected static final int PROGRESS_DISPLAY_CHECKPOINT_ACTIVATED = 4;
	protected static final int PROGRESS_DISPLAY_WAIT_FOR_UNLOCK = 13;
	protected static final int PROGRESS_DISPLAY_LEVEL_UNLOCKED = 14;
	protected static final int PROGRESS_DISPLAY_COMPLETE_FOR_SCORE = 15;
	protected static final int PROGRESS_DISPLAY_FINISHED = 16;

	/**
	 * Points per event; the checkpoint value is negative.
	 */
	public static final int SCORE_CHECKPOINT = -100;
	public static final int SCORE_DIAMOND = 50;
	public static final int SCORE_EARTH = 5;
	public static final int SCORE_KEY = 100;
	public static final int SCORE_SAPPHIRE = 1000;
	public static final int SCORE_TRAP_DERVISH = 100;
	public static final int SCORE_KILL_MONGY = 250;

	protected transient int levelProgressionStatus = PROGRESS_DISPLAY_NOTHING;
	protected transient int levelProgressionMessagePosition = MESSAGE_POSITION_DEFAULT;
	protected transient String levelProgressionLine1 = null;
	protected transient String levelProgressionLine2 = null;
	protected transient String levelProgressionLine3 = null;
	protected transient String levelProgressionLine4 = null;
	protected transient int levelProgressionBoxWidth;
	protected transient int levelProgressionBoxHeight;
	protected transient int levelProgressionCounter;
	
	public int progressNumberRemainingToUnlockNext;
	public int progressNumberRequiredToUnlockNext;
	public int progressPercentToUnlockNext;
	
	/**
	 * Set by activateExits; ExitBlock reads it for solidity and drawing.
	 */
	public boolean exitActivated = false;
	boolean levelCompleted = false;
	boolean levelCompletedThisFrame = false;
	String levelCompletedRecordText1 = "";
	String levelCompletedRecordText2 = "";
	boolean levelCompletedWithPossibleRecord = false;
	boolean levelCompletedWithVerifiedRecord = false;
	
	/**
	 * Set when the player eats a checkpoint.
	 */
	boolean checkpointMunched = false;
	
	
	/**
	 * transient, so both are null after deserialization and must be assigned again before any
	 * method that reads level or view runs.
	 */
	transient Level level;
	transient GameView view;
	
	public boolean nextLevelLocked = true;
	public String nextLevelName = "none";
	
	/**
	 * Parses level.rawlayout. Width comes from sizeX and the row count from the layout; cells are
	 * built from the bottom row up and right to left, each character choosing a block, while
	 * spaces and unknown characters leave the cell empty. Occupants are assigned directly rather
	 * than through setOccupiedBy, so no neighbour marking happens during load.
	 */
	public LevelInPlay(Level level, GameView view)
	{
		this.level = level;
		this.view = view;
		
		int y = level.sizeY;
		int x = level.sizeX;
		ArrayList<String>maze = new ArrayList<String>();
		String rawMaze = level.rawlayout;
    	{
			String[] mazeRows = rawMaze.split("\n");
			int first = 0;
			// With sizeY 10 and 11 lines, the first line is skipped; otherwise all lines are rows.
			if (mazeRows.length > y) first = 1;
			for (int r = first; r < mazeRows.length; r++) maze.add(mazeRows[r]);
    	}
		// The row count is taken from the lines actually present.
		y = maze.size();
		sizeInBlocks.x = x;
		sizeInBlocks.y = y;
		sizeInPixels.x = sizeInBlocks.x * BLOCK_SIZE;
		sizeInPixels.y = sizeInBlocks.y * BLOCK_SIZE;
		grid = new Cell[sizeInBlocks.x][sizeInBlocks.y];
		String mazeLine;
		Cell c;
		exitExists = false;
		timeBonus = level.timeBonus;
		levelCompleted = false;
		diamonds = 0;
		sapphiresInitially = 0;
		eggsInitially = 0;
		int moversCount = 0;
		ArrayList<LevelInPlay.Movable> mymovers = new ArrayList<LevelInPlay.Movable>();
		sprites = new ArrayList<Sprite>();
		player = null;
		// Short rows are padded with spaces, so missing cells are empty.
		for (int r = sizeInBlocks.y - 1; r >= 0; r--)
		{
			mazeLine = maze.get(r);
			while (mazeLine.length() < sizeInBlocks.x) mazeLine += " ";
			for (int cx = sizeInBlocks.x - 1; cx >= 0; --cx)
			{
				// Every cell gets its own Cell, even when empty.
				c = new Cell(null);
				grid[cx][r] = c;
				switch (mazeLine.charAt(cx))
				{
				case ' ':
					break;
				case 'S':
					c._occupiedBy = new Wall(1, 0, 0);
					break;
				case 'g':
					c._occupiedBy = new Wall(2, 0, 0);
					break;
				case 'G':
					c._occupiedBy = new Wall(3, 0, 0);
					break;
				case 'm':
					c._occupiedBy = new Wall(0, 0, 0);
					break;
				case 's':
					c._occupiedBy = new Wall(0, 0, 0);
					break;
				case 'A':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_LEFT, R.drawable.wallmask_curve_l);
					break;
				case 'F':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_LEFT, R.drawable.wallmask_curve_l);
					break;
				case 'a':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_LEFT, R.drawable.wallmask_curve_l);
					break;
				case 'f':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_LEFT, R.drawable.wallmask_curve_l);
					break;
				case 'Q':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_TOPLEFT, R.drawable.wallmask_curve_tl);
					break;
				case 'R':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_TOPLEFT, R.drawable.wallmask_curve_tl);
					break;
				case 'q':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_TOPLEFT, R.drawable.wallmask_curve_tl);
					break;
				case 'r':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_TOPLEFT, R.drawable.wallmask_curve_tl);
					break;
				case 'W':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_TOP, R.drawable.wallmask_curve_t);
					break;
				case 'T':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_TOP, R.drawable.wallmask_curve_t);
					break;
				case 'w':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_TOP, R.drawable.wallmask_curve_t);
					break;
				case 't':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_TOP, R.drawable.wallmask_curve_t);
					break;
				case 'E':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_TOPRIGHT, R.drawable.wallmask_curve_tr);
					break;
				case 'Y':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_TOPRIGHT, R.drawable.wallmask_curve_tr);
					break;
				case 'e':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_TOPRIGHT, R.drawable.wallmask_curve_tr);
					break;
				case 'y':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_TOPRIGHT, R.drawable.wallmask_curve_tr);
					break;
				case 'D':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_RIGHT, R.drawable.wallmask_curve_r);
					break;
				case 'H':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_RIGHT, R.drawable.wallmask_curve_r);
					break;
				case 'd':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_RIGHT, R.drawable.wallmask_curve_r);
					break;
				case 'h':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_RIGHT, R.drawable.wallmask_curve_r);
					break;
				case 'C':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_BOTRIGHT, R.drawable.wallmask_curve_br);
					break;
				case 'N':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_BOTRIGHT, R.drawable.wallmask_curve_br);
					break;
				case 'c':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_BOTRIGHT, R.drawable.wallmask_curve_br);
					break;
				case 'n':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_BOTRIGHT, R.drawable.wallmask_curve_br);
					break;
				case 'X':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_BOTTOM, R.drawable.wallmask_curve_b);
					break;
				case 'b':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_BOTTOM, R.drawable.wallmask_curve_b);
					break;
				case 'x':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_BOTTOM, R.drawable.wallmask_curve_b);
					break;
				case 'B':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_BOTTOM, R.drawable.wallmask_curve_b);
					break;
				case 'V':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_BOTLEFT, R.drawable.wallmask_curve_bl);
					break;
				case 'v':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_BOTLEFT, R.drawable.wallmask_curve_bl);
					break;
				case 'Z':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_BOTLEFT, R.drawable.wallmask_curve_bl);
					break;
				case 'z':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_BOTLEFT, R.drawable.wallmask_curve_bl);
					break;
					
				case 'l':
					c._occupiedBy = new Wall(2, 0, R.drawable.wallmask_yoyo_vert);
					break;
				case 'p':
					c._occupiedBy = new Wall(0, 0, R.drawable.wallmask_yoyo_vert);
					break;
				case 'L':
					c._occupiedBy = new Wall(3, 0, R.drawable.wallmask_yoyo_vert);
					break;
				case 'P':
					c._occupiedBy = new Wall(1, 0, R.drawable.wallmask_yoyo_vert);
					break;
				case 'k':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_ALL, R.drawable.wallmask_yoyo_horz);
					break;
				case 'o':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_ALL, R.drawable.wallmask_yoyo_horz);
					break;
				case 'K':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_ALL, R.drawable.wallmask_yoyo_horz);
					break;
				case 'O':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_ALL, R.drawable.wallmask_yoyo_horz);
					break;
				case 'j':
					c._occupiedBy = new Wall(2, Wall.WF_CURVE_ALL, R.drawable.wallmask_circle);
					break;
				case 'i':
					c._occupiedBy = new Wall(0, Wall.WF_CURVE_ALL, R.drawable.wallmask_circle);
					break;
				case 'J':
					c._occupiedBy = new Wall(3, Wall.WF_CURVE_ALL, R.drawable.wallmask_circle);
					break;
				case 'I':
					c._occupiedBy = new Wall(1, Wall.WF_CURVE_ALL, R.drawable.wallmask_circle);
					break;
					
				case '.':
					c._occupiedBy = new Earth();
					break;
				case '@':
					// Only the first '@' makes the player; later ones leave empty cells.
					if (player == null)
					{
						player = new Player();
						c._occupiedBy = player;
					}
					break;
				case '*':
					c._occupiedBy = new Diamond();
					diamonds++;
					break;
				case '[':
					c._occupiedBy = new Sapphire();
					sapphiresInitially++;
					break;
				case '=':
					// Dervishes are sprites only; their cell stays empty.
					new Dervish(cx, r, 2);
					break;
				case '`':
					new Dervish(cx, r, 3);
					break;
				case '~':
					new Dervish(cx, r, 1);
					break;
				case '(':
					// Traps, safes, dynamite and tonic blocks each add to diamonds, because each
					// becomes a Diamond to eat.
					c._occupiedBy = new DervishTrap(2);
					diamonds++;
					break;
				case ')':
					c._occupiedBy = new DervishTrap(3);
					diamonds++;
					break;
				case '^':
					c._occupiedBy = new DervishTrap(1);
					diamonds++;
					break;
				case '0':
					c._occupiedBy = new Rock();
					break;
				case '6':
					c._occupiedBy = new IceRounded();
					break;
				case '7':
					c._occupiedBy = new IceSquare();
					break;
				case '1':
					// '1' starts at rest; the others slide at once in the given direction, e.g.
					// '2' left and 'u' down.
					c._occupiedBy = new BlackIceRounded(0, 0);
					break;
				case '2':
					c._occupiedBy = new BlackIceRounded(-1, 0);
					break;
				case '3':
					c._occupiedBy = new BlackIceRounded(0, -1);
					break;
				case 'U':
					c._occupiedBy = new BlackIceRounded(1, 0);
					break;
				case 'u':
					c._occupiedBy = new BlackIceRounded(0, 1);
					break;
				case '$':
					c._occupiedBy = new Safe(2);
					diamonds++;
					break;
				case ':':
					c._occupiedBy = new Safe(1);
					diamonds++;
					break;
				case '9':
					c._occupiedBy = new Safe(3);
					diamonds++;
					break;
				case '%':
					c._occupiedBy = new Key(1);
					break;
				case '{':
					c._occupiedBy = new Key(2);
					break;
				case '}':
					c._occupiedBy = new Key(3);
					break;
				case '|':
					c._occupiedBy = new DynamiteBlock();
					diamonds++;
					break;
				case '+':
					c._occupiedBy = new PushableBlock();
					break;
				case '-':
					c._occupiedBy = new PushableBlockRounded();
					break;
				case '4':
					c._occupiedBy = new Wall(0, 0, 0);
					break;
				case '!':
					c._occupiedBy = new ElectroBlock();
					new ElectroblockFlicker(cx, r);
					break;
				case '8':
					c._occupiedBy = new Egg();
					eggsInitially++;
					break;
				case '/':
					c._occupiedBy = new ExitBlock();
					exitExists = true;
					break;
				case '5':
					c._occupiedBy = new Checkpoint();
					new CheckpointFlash(cx, r);
					break;
				case '&':
					c._occupiedBy = new TonicWaterBlock();
					diamonds++;
					break;
				case '#':
					c._occupiedBy = new Wall(0, 0, 0);
					break;
				case '?':
					c._occupiedBy = new Balloon();
					break;
				case 'M':
					c._occupiedBy = new Rocket();
					break;
				}
				// Grid coordinates are stored on the block. Movers get indices in scan order,
				// bottom-right first.
				if (c._occupiedBy != null)
				{
					c._occupiedBy.x = cx;
					c._occupiedBy.y = r;
					if (c._occupiedBy instanceof Movable)
					{
						// The player is kept out of the movers list
						if (!(c._occupiedBy instanceof Player))
						{
							Movable m = (Movable)c._occupiedBy;
							m.moversIndex = moversCount++;
							mymovers.add(m);
						}
					}
				}
			}
		}
		// Alignment needs neighbouring cells, which for cells above and to the left are not built
		// until later in the scan, so it waits until the grid is complete.
		for (int se = 0; se < sprites.size(); se++)
		{
			Sprite s = sprites.get(se);
			if (s instanceof Dervish)
			{
				Dervish d = (Dervish)s;
				d.initialAlign();
			}
		}
		// Without an '@', a player is placed at (1, 1), replacing whatever occupant that cell
		// held.
		if (player == null)
		{
			player = new Player();
			player.x = 1;
			player.y = 1;
			grid[1][1]._occupiedBy = player;
		}
		// The list is copied into a fixed array; destroyed movers later leave null slots.
		movers = new Movable[moversCount];
		mymovers.toArray(movers);
	}
	
	public static final int BLOCK_SIZE = 32;
	
	public static final int FRAMES_PER_TIME_BONUS_POINT = 6;
	
	public static final int ITEM_DOES_NOT_EXIST = -1;

	/**
	 * Android's Rect.intersect also shrinks rc1 to the overlap when the rectangles intersect.
	 */
	boolean safeWrapIntersect(Rect rc1, Rect rc2)
	{
		return rc1.intersect(rc2);
	}
	
	/**
	 * Wraps coordinates by any distance on wrapping axes. Out-of-range coordinates on a
	 * non-wrapping axis give the shared WALL_CELL, so the level edge acts as a solid wall and the
	 * result is never null.
	 */
	public Cell getGridCell(int x, int y)
	{
		if (level.wrapX)
		{
			while (x < 0) x += sizeInBlocks.x;
			while (x >= sizeInBlocks.x) x -= sizeInBlocks.x;
		}
		if (level.wrapY)
		{
			while (y < 0) y += sizeInBlocks.y;
			while (y >= sizeInBlocks.y) y -= sizeInBlocks.y;
		}
		if (x >= 0 && x < sizeInBlocks.x && y >= 0 && y < sizeInBlocks.y)
		{
			return grid[x][y];
		}
		return WALL_CELL;
	}
	/**
	 * The occupant first, else a block still leaving the cell, so a cell being vacated still
	 * blocks.
	 */
	Block getBlock(int x, int y, int dx, int dy)
	{
		Cell testPosition = getGridCell(x + dx, y + dy);
		return (testPosition._occupiedBy != null) ? testPosition._occupiedBy : 
			(testPosition._beingExitedBy != null) ? testPosition._beingExitedBy : null;
	}
	/**
	 * Removes a movable from play: clears its movers slot (onTick skips nulls), releases its
	 * destination cell and any being-exited marks on its start cell and, for a diagonal, on both
	 * side cells, then flags it destroyed so updatePos and beginMove do nothing. Other blocks need
	 * nothing here.
	 */
	private void destroyBlock(Block blockToDestroy)
	{
		if (blockToDestroy instanceof Movable)
		{
			Movable m = (Movable)blockToDestroy;
			if (m.moversIndex != LevelInPlay.ITEM_DOES_NOT_EXIST)
			{
				movers[m.moversIndex] = null;
				m.moversIndex = LevelInPlay.ITEM_DOES_NOT_EXIST;
			}
			// The destination is one path step from x/y, since x/y only change when a path ends.
			Cell c = getGridCell(m.x + m.pathX.d, m.y + m.pathY.d);
			if (c._occupiedBy == m) c.setOccupiedBy(null);
			if (m.isMoving)
			{
				Cell oldCell = getGridCell(m.x, m.y);
				if (oldCell != null && oldCell._beingExitedBy == m) oldCell.setBeingExitedBy(null);
				if (m.pathX.inUse && m.pathY.inUse)
				{
					Cell oldCellX = getGridCell(m.x + m.pathX.d, m.y);
					if (oldCellX != null && oldCellX._beingExitedBy == m) oldCellX.setBeingExitedBy(null);
					Cell oldCellY = getGridCell(m.x, m.y + m.pathY.d);
					if (oldCellY != null && oldCellY._beingExitedBy == m) oldCellY.setBeingExitedBy(null);
				}
			}
			m.destroyed = true;
		}
	}
	/**
	 * Order matters: counters are reset, the player updates first, then anyMovablesMovedLastFrame
	 * is cleared, movers update, then sprites. The player thus reads the previous frame's flag (as
	 * in Checkpoint.isSolid), and its own motion never counts.
	 */
	void onTick()
	{
		int i;
		Movable m;
		movingRockCount = 0;
		stoppedRockCount = 0;
		bouncingRockCount = 0;
		crackedEggCount = 0;
		explosionsCount = 0;
		stoppedIceCount = 0;
		playerDeathOccurred = false;
		boolean playerWasAlreadyDead = player.playerDead;
		player.updatePos();
		// Cleared after the player's update so only this frame's movers set it for the next frame.
		this.anyMovablesMovedLastFrame = false;
		for (i = 0; i < movers.length; i++)
		{
			m = movers[i];
			if (m == null) continue;
			// One bubble-sort swap per pair keeps movers drifting into top-to-bottom,
			// left-to-right order: [rock at y = 5, rock at y = 3] swaps so the y = 3 rock updates
			// first, with both indices fixed.
			if (i < movers.length - 1)
			{
				Movable mm = movers[i + 1];
				if (mm != null && (mm.y < m.y || (mm.y == m.y && mm.x < m.x)))
				{
					movers[i] = mm;
					movers[i + 1] = m;
					mm.moversIndex = i;
					m.moversIndex = i + 1;
					m = mm;
				}
			}
			m.updatePos();
		}
		// An index loop, because sprites remove themselves during onTick; a for-each would throw
		// ConcurrentModificationException.
		for (i = 0; i < sprites.size(); i++)
		{
			Sprite sprite = sprites.get(i);
			sprite.onTick();
		}
		Sound.playRockFalling(movingRockCount > 0);
		if (stoppedRockCount > 0 || bouncingRockCount > 0)
		{
			Sound.playRockImpact();
		}
		if (crackedEggCount > 0)
		{
			Sound.playEggImpact();
		}
		// Set only in the frame the player dies.
		if (!playerWasAlreadyDead && player.playerDead)
		{
			playerDeathOccurred = true;
		}
	}
	/**
	 * Wakes the movable in a cell, including one held by a container. A NullPointerException is
	 * absorbed, which covers WALL_CELL being built in a field initializer, before level and grid
	 * are set.
	 */
	void MarkCellBotherProcessing(int x, int y)
	{
		try
		{
			Cell c = LevelInPlay.this.getGridCell(x,y);
			if (c != null)
			{
				Block b = c._occupiedBy;
				if (b instanceof BlockContainer)
				{
					BlockContainer bc = (BlockContainer)b;
					b = bc.contains;
				}
				if (b instanceof Movable)
				{
					Movable m = (Movable)b;
					m.botherProcessing = true;
				}
			}
		}
		catch (NullPointerException e)
		{
		}
	}
	/**
	 * The 3x3 block of cells around (x, y), centre included.
	 */
	void MarkAdjacentBotherProcessings(int x, int y)
	{
		MarkCellBotherProcessing(x - 1, y - 1);
		MarkCellBotherProcessing(x - 1, y);
		MarkCellBotherProcessing(x - 1, y + 1);
		MarkCellBotherProcessing(x, y - 1);
		MarkCellBotherProcessing(x, y);
		MarkCellBotherProcessing(x, y + 1);
		MarkCellBotherProcessing(x + 1, y - 1);
		MarkCellBotherProcessing(x + 1, y);
		MarkCellBotherProcessing(x + 1, y + 1);
	}
	
	/**
	 * Two squares overlap when, on each axis, the one further along starts within the other's
	 * size. a at 0 with size 32 and b at 31 overlap since 31 < 32; b at 32 does not, so touching
	 * edges do not count.
	 */
	boolean TestForIntersect(int aX, int aY, int aSize, int bX, int bY, int bSize)
	{
		return (((bX > aX) ? bX - aX < aSize : aX - bX < bSize) && ((bY > aY) ? bY - aY < aSize : aY - bY < bSize));
	}
	
	/**
	 * On wrapping axes, a square crossing the level edge is also tested shifted by one level size,
	 * so objects on opposite edges can touch.
	 */
	boolean TestSquaresForTouching(int aX, int aY, int aSize, int bX, int bY, int bSize)
	{
		if (TestForIntersect(aX, aY, aSize, bX, bY, bSize)) return true;
		if (level.wrapX)
		{
			if (aX + aSize >= sizeInPixels.x)
			{
				aX -= sizeInPixels.x;
				if (TestForIntersect(aX, aY, aSize, bX, bY, bSize)) return true;
			}
			else if (aX < 0)
			{
				aX += sizeInPixels.x;
				if (TestForIntersect(aX, aY, aSize, bX, bY, bSize)) return true;
			}
			
			if (bX + bSize >= sizeInPixels.x)
			{
				bX -= sizeInPixels.x;
				if (TestForIntersect(aX, aY, aSize, bX, bY, bSize)) return true;
			}
			else if (bX < 0)
			{
				bX += sizeInPixels.x;
				if (TestForIntersect(aX, aY, aSize, bX, bY, bSize)) return true;
			}
		}
		if (level.wrapY)
		{
			if (aY + aSize >= sizeInPixels.y)
			{
				aY -= sizeInPixels.y;
				if (TestForIntersect(aX, aY, aSize, bX, bY, bSize)) return true;
			}
			else if (aY < 0)
			{
				aY += sizeInPixels.y;
				if (TestForIntersect(aX, aY, aSize, bX, bY, bSize)) return true;
			}
			
			if (bY + bSize >= sizeInPixels.y)
			{
				if (TestForIntersect(aX, aY, aSize, bX, bY - sizeInPixels.y, bSize)) return true;
			}
			else if (bY < 0)
			{
				if (TestForIntersect(aX, aY, aSize, bX, bY + sizeInPixels.y, bSize)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds d and, if wrapping, brings the result into 0 to limit - 1: 18 + 3 with limit 20 gives
	 * 1.
	 */
	int gameCoordAdd(int i, int d, boolean wrap, int limit)
	{
		i += d;
		if (wrap)
		{
			while (i < 0) i += limit;
			while (i >= limit) i -= limit;
		}
		return i;
	}
	
	void gameCoordTranslate(Point p, int dx, int dy, Point r)
	{
		r.x = LevelInPlay.this.gameCoordAdd(p.x, dx, level.wrapX, sizeInBlocks.x);
		r.y = LevelInPlay.this.gameCoordAdd(p.y, dy, level.wrapY, sizeInBlocks.y);
	}
	
	/**
	 * Signed difference a - b, taken the shorter way round when wrapping: a = 1, b = 19, limit 20
	 * gives d = -18 and d2 = 2, so 2.
	 */
	int gameCoordDiff(int a, int b, boolean wrap, int limit)
	{
		int d = a - b;
		if (wrap)
		{
			int d2 = (a > b) ? d - limit : d + limit;
			if (java.lang.Math.abs(d2) < java.lang.Math.abs(d)) d = d2;
		}
		return d;
	}
	
	void gameCoordDiffPoints(Point a, Point b, Point r)
	{
		r.x = LevelInPlay.this.gameCoordDiff(a.x, b.x, level.wrapX, sizeInBlocks.x);
		r.y = LevelInPlay.this.gameCoordDiff(a.y, b.y, level.wrapY, sizeInBlocks.y);
	}

	/**
	 * Scans the whole grid and turns every safe of the given type into a Diamond in place.
	 */
	public void transmogrifySafesToDiamonds(int type)
	{
		for (int y = 0; y < sizeInBlocks.y; y++)
		{
			for (int x = 0; x < sizeInBlocks.x; x++)
			{
				Cell cell = grid[x][y];
				if (cell._occupiedBy instanceof Safe)
				{
					Safe safe = (Safe)cell._occupiedBy;
					if (safe.type == type)
					{
						safe.changeInto(new Diamond());
					}
				}
			}
		}
	}
	
	/**
	 * Smallest pixel distance to each kind of sprite, updated in their onTick; -1 means none
	 * recorded.
	 */
	int nearestElectroblock = -1;
	int nearestMongy = -1;
	int nearestDervish = -1;
	
	/**
	 * Sets a new status and counter and clears the message text and box size.
	 */
	public void setLevelProgression(int progressionStatus, int progressionCounter)
	{
		levelProgressionStatus = progressionStatus;
		levelProgressionCounter = progressionCounter;
		levelProgressionMessagePosition = LevelInPlay.MESSAGE_POSITION_DEFAULT;
		levelProgressionLine1 = levelProgressionLine2 = levelProgressionLine3 = levelProgressionLine4 = null;
		levelProgressionBoxHeight = levelProgressionBoxWidth = 0;
	}
	
	/**
	 * Opens every exit and redraws each exit cell.
	 */
	public void activateExits()
	{
		exitActivated = true;
		setLevelProgression(LevelInPlay.PROGRESS_DISPLAY_LEVEL_UNLOCKED, 100);
		Sound.playExitActivated();
		for (int y = 0; y < sizeInBlocks.y; y++)
		{
			for (int x = 0; x < sizeInBlocks.x; x++)
			{
				Cell cell = grid[x][y];
				if (cell._occupiedBy instanceof ExitBlock)
				{
					cell._occupiedBy.forceRedraw();
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// This is the player
	//----------------------------------------------------------------------------------------------

	Player player;
	
	//----------------------------------------------------------------------------------------------
	// This is the game grid
	//----------------------------------------------------------------------------------------------

	Cell WALL_CELL = new Cell(new Wall(0, 0, 0));
	/**
	 * Indexed grid[x][y], column first, sizeInBlocks.x by sizeInBlocks.y.
	 */
	Cell[][] grid;

	//----------------------------------------------------------------------------------------------
	// All movable objects collected into an array for easy processing
	//----------------------------------------------------------------------------------------------

	Movable[] movers;
	
	//----------------------------------------------------------------------------------------------
	// This is new and unpretty, but it's a very fast way of testing whether we have an exit yet.
	//----------------------------------------------------------------------------------------------

	boolean exitExists;

	//----------------------------------------------------------------------------------------------
	// Time Bonus
	//----------------------------------------------------------------------------------------------

	public int timeBonus;
	public long timeBonusTicker;
	
	//----------------------------------------------------------------------------------------------
	// Declaration of objects we can munch and collect
	//----------------------------------------------------------------------------------------------

	int diamonds;
	/**
	 * Counts taken at load; completeLevel compares sapphiresCollected with sapphiresInitially.
	 */
	int sapphiresInitially;
	int eggsInitially;
	
	/**
	 * Blast area is the 96-pixel 3x3 square around (x, y). The player dies if touching it, and
	 * each living Mongy touching it dies, with the usual score.
	 */
	public void SeeIfExplosionKilledAnything(int x, int y)
	{
		int pX = player.x * BLOCK_SIZE + ((player.pathX.inUse) ? player.pixelOffset.x : 0);
		int pY = player.y * BLOCK_SIZE + ((player.pathY.inUse) ? player.pixelOffset.y : 0);
		if (TestSquaresForTouching(pX, pY, BLOCK_SIZE, (x - 1) * BLOCK_SIZE, (y - 1) * BLOCK_SIZE, 96))
		{
			player.die(false);
		}
		for (Sprite s : sprites)
		{
			if (s instanceof Mongy)
			{
				Mongy m = (Mongy)s;
				if (!m.mongyDead)
				{
					if (TestSquaresForTouching(m.x, m.y, BLOCK_SIZE, (x - 1) * BLOCK_SIZE, (y - 1) * BLOCK_SIZE, 96))
					{
						m.die();
					}
				}
			}
		}
	}
	
	/**
	 * Eight compass poses in order, so neighbouring indices are neighbouring directions;
	 * animPlayerTurn is indexed by them.
	 */
	static final int turnindex_mole_down = 0;
	static final int turnindex_mole_down_left = 1;
	static final int turnindex_mole_left = 2;
	static final int turnindex_mole_up_left = 3;
	static final int turnindex_mole_up = 4;
	static final int turnindex_mole_up_right = 5;
	static final int turnindex_mole_right = 6;
	static final int turnindex_mole_down_right = 7;
	
	static final int[] animPlayerLeft = new int[] {
		R.drawable.mole_left_frame1,
		R.drawable.mole_left_frame2,
		R.drawable.mole_left_frame3,
		R.drawable.mole_left_frame4,
		R.drawable.mole_left_frame5,
		R.drawable.mole_left_frame6,
		R.drawable.mole_left_frame7,
		R.drawable.mole_left_frame8
	};

	static final int[] animPlayerRight = new int[] {
		R.drawable.mole_right_frame1,
		R.drawable.mole_right_frame2,
		R.drawable.mole_right_frame3,
		R.drawable.mole_right_frame4,
		R.drawable.mole_right_frame5,
		R.drawable.mole_right_frame6,
		R.drawable.mole_right_frame7,
		R.drawable.mole_right_frame8
	};

	static final int[] animPlayerUp = new int[] {
		R.drawable.mole_up_frame1,
		R.drawable.mole_up_frame2,
		R.drawable.mole_up_frame3,
		R.drawable.mole_up_frame4,
		R.drawable.mole_up_frame5,
		R.drawable.mole_up_frame6,
		R.drawable.mole_up_frame7,
		R.drawable.mole_up_frame8
	};

	static final int[] animPlayerDown = new int[] {
		R.drawable.mole_down_frame1,
		R.drawable.mole_down_frame2,
		R.drawable.mole_down_frame3,
		R.drawable.mole_down_frame4,
		R.drawable.mole_down_frame5,
		R.drawable.mole_down_frame6,
		R.drawable.mole_down_frame7,
		R.drawable.mole_down_frame8
	};
	
	/**
	 * Turn images by compass pose, indexed by the turnindex constants.
	 */
	static final int[] animPlayerTurn = new int[] {
		R.drawable.mole_turning_center,
		R.drawable.mole_turning_left,
		R.drawable.mole_left_frame8,
		R.drawable.mole_up_left,
		R.drawable.mole_up_up,
		R.drawable.mole_up_right,
		R.drawable.mole_right_frame8,
		R.drawable.mole_turning_right,
	};

	/**
	 * All live sprites, ticked each frame by onTick.
	 */
	java.util.ArrayList<Sprite> sprites;
	
	/**
	 * Grid size in cells and pixels, set in the constructor; pixels = cells * BLOCK_SIZE.
	 */
	Point sizeInBlocks = new Point();
	Point sizeInPixels = new Point();
}
