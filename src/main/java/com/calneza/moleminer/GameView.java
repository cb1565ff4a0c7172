/*
 * Runs one level on the UI thread: the view posts itself to a Handler every FRAME_MILLIS, and each
 * tick turns the latest input into a mole move and advances the level. It then handles the exit
 * opening, checkpoint snapshots, vibration, timed messages and the countdown that ends a death or
 * a completion, either by restarting from a checkpoint or by finishing the activity. Key, touch
 * and trackball handlers only set direction fields for the next tick to read, and the tilt fields
 * are filled in from outside. The static parts of the level are drawn once into an offscreen
 * bitmap and patched one cell at a time through onLevelGridCellChanged, while onDraw scrolls that
 * bitmap round the mole and paints everything that moves on top. initForLevel must run before
 * start or any draw, since tick and onDraw read levelInPlay and the offscreen bitmap it builds.
 */
package com.calneza.moleminer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Runs, draws and takes the input for the level in play. The whole level is kept drawn in an
 * offscreen bitmap; each frame shows the part of it around the mole, with the moving blocks, the
 * sprites, the mole and the messages on top.
 */
public class GameView extends View implements Runnable
{
	/**
	 * Delay between ticks, so game speed is tied to it; the tests advance the clock by this amount
	 * to run one tick.
	 */
	static final int FRAME_MILLIS = 30;
	/**
	 * Raw pixels, not scaled by density as the pads are, so on a denser screen a shorter physical
	 * swipe reaches it.
	 */
	static final int GESTURE_THRESHOLD_PIXELS = 20;
	static final int VIBRATE_MILLIS = 150;
	/**
	 * Ticks the pack-conquered message stays up before the activity finishes: 100 ticks of 30 ms
	 * is about three seconds.
	 */
	static final int PACK_CONQUERED_TICKS = 100;

	LevelInPlay levelInPlay;
	Vibrator vibrator;
	/**
	 * Tilt is read only while both this and tiltEventOccurred are true; tiltX and tiltY then give
	 * the direction.
	 */
	boolean tiltInUse;
	boolean tiltEventOccurred;
	int tiltX, tiltY, tiltDY, tiltDZ;
	/**
	 * When true and no progression message is showing, onDraw puts up the three-line initials
	 * prompt near the bottom.
	 */
	boolean willYouJustEnterYourDamnedInitialsAlready;

	private GameActivity activity;
	/**
	 * Bound to the thread that builds the view, where the input callbacks also run, so tick and
	 * the input handlers never run at the same time.
	 */
	private Handler handler = new Handler();
	private boolean running = false;
	/**
	 * Null until offscreenInit; onDraw and onLevelGridCellChanged do nothing while it is null.
	 */
	private Bitmap offscreen;
	private Canvas offscreenCanvas = new Canvas();
	/**
	 * One-cell scratch bitmap in which a masked wall is composed before it is copied into the
	 * offscreen bitmap.
	 */
	private Bitmap maskedWall = Bitmap.createBitmap(LevelInPlay.BLOCK_SIZE, LevelInPlay.BLOCK_SIZE, Bitmap.Config.ARGB_8888);
	private Canvas maskedWallCanvas = new Canvas(maskedWall);
	private Paint floorPaint = new Paint();
	private Paint borderPaint = new Paint();
	private Paint maskPaint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint boxPaint = new Paint();
	private Rect cellRect = new Rect();
	/**
	 * Hit areas in the order left, right, up, down, matching PAD_DX, PAD_DY and the arrows in
	 * drawPads; layoutPads rebuilds them before each use.
	 */
	private Rect[] pads = new Rect[] { new Rect(), new Rect(), new Rect(), new Rect() };
	private static final int[] PAD_DX = { -1, 1, 0, 0 };
	private static final int[] PAD_DY = { 0, 0, -1, 1 };

	// directions: held keys, a tap or trackball roll waiting for the mole, and the touch screen
	private int keyDX, keyDY, pendingDX, pendingDY, touchDX, touchDY;
	/**
	 * Trackball motion is summed here across events until it reaches the sensitivity; touchDownX
	 * and touchDownY hold where the current touch began.
	 */
	private float touchDownX, touchDownY, trackballX, trackballY;
	/**
	 * Set when the exit opens; fillProgressionLines reads it to choose between the next-level text
	 * and the plain exit text.
	 */
	private boolean nextLevelJustUnlocked;
	/**
	 * Decided when a death is first seen; it makes the end of the countdown finish the activity
	 * even if checkpoint restarts remain.
	 */
	private boolean quickExit;
	/**
	 * The level whose death has already been handled, so the vibration and quickExit happen once
	 * per LevelInPlay; a checkpoint restart brings a new LevelInPlay and so starts afresh.
	 */
	private LevelInPlay deathSeenIn;

	public GameView(Context context)
	{
		super(context);
		// The context must be a GameActivity, since the cast is unchecked and the activity's
		// checkpoint fields and finish are used later.
		activity = (GameActivity)context;
		// SRC_IN keeps the wall texture only where the mask already drawn into maskedWall has
		// pixels, which gives the wall its outline.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		textPaint.setTypeface(Graphics.typefaceScoresEtc);
		textPaint.setColor(Color.WHITE);
		// 14 density-independent pixels turned into real pixels, for example 28 on a screen of
		// density 2.
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
		// Black at alpha 190 of 255, so the level shows faintly through the status bar, boxes and
		// pads.
		boxPaint.setColor(Color.argb(190, 0, 0, 0));
	}

	void initForLevel(LevelInPlay lip)
	{
		// Links view and level both ways, falls back to the pack manager's current level, and
		// builds the offscreen picture; only a fresh start of a level with a passmark above zero
		// raises the collect message.
		levelInPlay = lip;
		lip.view = this;
		if (lip.level == null)
			lip.level = LevelPackManager.currentLevel;
		if (!activity.resumingGame && lip.progressNumberRequiredToUnlockNext > 0)
			lip.setLevelProgression(LevelInPlay.PROGRESS_DISPLAY_PERCENTAGE_REQUIRED, 100);
		offscreenInit();
	}

	/**
	 * Draws the whole level, floor, walls and resting blocks, into the offscreen bitmap.
	 */
	void offscreenInit()
	{
		LevelInPlay lip = levelInPlay;
		// Textures are loaded before any getBitmap call below.
		lip.level.ensureGotTextures();
		// The shaders repeat in canvas coordinates, so floor and border tile seamlessly across
		// cells instead of restarting in each one.
		floorPaint.setShader(new BitmapShader(lip.level.floor.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		borderPaint.setShader(new BitmapShader(lip.level.border.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		// One ARGB_8888 bitmap the size of the whole level, 4 bytes a pixel, replaced on each
		// call.
		offscreen = Bitmap.createBitmap(lip.sizeInPixels.x, lip.sizeInPixels.y, Bitmap.Config.ARGB_8888);
		offscreenCanvas.setBitmap(offscreen);
		// Every cell is painted through the same path that later single-cell updates use, so both
		// give the same picture.
		for (int y = 0; y < lip.sizeInBlocks.y; y++)
			for (int x = 0; x < lip.sizeInBlocks.x; x++)
				onLevelGridCellChanged(x, y);
		invalidate();
	}

	/**
	 * Redraws one cell of the offscreen bitmap. Moving blocks and the mole are drawn each frame
	 * instead.
	 */
	void onLevelGridCellChanged(int x, int y)
	{
		// Off-grid coordinates are ignored, so callers may pass the neighbours of an edge cell
		// without checking.
		if (offscreen == null || x < 0 || y < 0 || x >= levelInPlay.sizeInBlocks.x || y >= levelInPlay.sizeInBlocks.y)
			return;
		int px = x * LevelInPlay.BLOCK_SIZE;
		int py = y * LevelInPlay.BLOCK_SIZE;
		cellRect.set(px, py, px + LevelInPlay.BLOCK_SIZE, py + LevelInPlay.BLOCK_SIZE);
		// Floor goes down first, so an emptied cell shows floor and anything drawn after sits on
		// top of it.
		offscreenCanvas.drawRect(cellRect, floorPaint);
		LevelInPlay.Block b = levelInPlay.grid[x][y]._occupiedBy;
		if (b instanceof LevelInPlay.Wall)
		{
			LevelInPlay.Wall wall = (LevelInPlay.Wall)b;
			Bitmap texture = levelInPlay.level.walls[wall.wallId].getBitmap();
			// the part of the texture under this cell, so that big textures tile across cells
			int tx = px % texture.getWidth();
			int ty = py % texture.getHeight();
			// For example, with a texture twice the cell width, a cell in the second column takes
			// the texture's right half and one in the third column starts again at its left.
			cellRect.set(tx, ty, tx + LevelInPlay.BLOCK_SIZE, ty + LevelInPlay.BLOCK_SIZE);
			// dest stays at the origin for the scratch bitmap and is moved to the cell only for a
			// direct draw.
			Rect dest = new Rect(0, 0, LevelInPlay.BLOCK_SIZE, LevelInPlay.BLOCK_SIZE);
			if (wall.maskId == 0)
			{
				dest.offset(px, py);
				offscreenCanvas.drawBitmap(texture, cellRect, dest, null);
			}
			else
			{
				// The scratch bitmap is reused for every masked cell, so it is cleared first or
				// the previous wall would show through.
				maskedWall.eraseColor(Color.TRANSPARENT);
				maskedWallCanvas.drawBitmap(Graphics.get(wall.maskId).bmp, 0, 0, null);
				maskedWallCanvas.drawBitmap(texture, cellRect, dest, maskPaint);
				offscreenCanvas.drawBitmap(maskedWall, px, py, null);
			}
		}
		else if (b != null && !(b instanceof LevelInPlay.Player) && !(b instanceof LevelInPlay.Movable && ((LevelInPlay.Movable)b).isMoving))
		{
			b.draw(offscreenCanvas, px, py);
		}
	}

	/**
	 * Ticks the game on the UI thread until stop().
	 */
	void start()
	{
		// Dropping any queued tick first keeps a second start from running two loops, which would
		// double the game speed.
		handler.removeCallbacks(this);
		running = true;
		// Focus lets the D-pad and back keys reach onKeyDown.
		requestFocus();
		handler.postDelayed(this, FRAME_MILLIS);
	}

	void stop()
	{
		// Clears both the flag and the queue, so a tick already posted from inside the current run
		// is dropped too.
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		if (running)
		{
			// posted first, so that a stop() or a restart's start() within the tick replaces it
			handler.postDelayed(this, FRAME_MILLIS);
			tick();
			invalidate();
		}
	}

	void tick()
	{
		// One frame of play in a fixed order: input, level step, time bonus, exit, checkpoint,
		// death, vibration, completion, records, message timer and exit countdown; the later steps
		// read flags that the level step may have just set.
		LevelInPlay lip = levelInPlay;
		LevelInPlay.Player player = lip.player;
		// A new move is taken only between cells; clearing the pending direction makes a tap or
		// trackball roll worth exactly one cell, while held keys, touches and tilt keep repeating.
		if (!player.isMoving)
		{
			int d[] = heldDirection();
			if (d[0] != 0 || d[1] != 0)
			{
				player.tryMove(d[0], d[1], true);
				pendingDX = pendingDY = 0;
			}
		}
		lip.onTick();
		if (player.playHasBegun && !lip.levelCompleted && !player.playerDead)
		{
			// Only after play has begun and before the level ends; the ticker keeps counting once
			// the bonus is zero, but the bonus never goes below zero. Three points are lost over
			// three times FRAMES_PER_TIME_BONUS_POINT ticks.
			if (++lip.timeBonusTicker % LevelInPlay.FRAMES_PER_TIME_BONUS_POINT == 0 && lip.timeBonus > 0)
				lip.timeBonus--;
		}

		// the passmark opens the exit
		if (!lip.exitActivated && lip.diamonds <= lip.progressNumberRemainingToUnlockNext)
		{
			// The exit opens once the diamonds still to collect fall to
			// progressNumberRemainingToUnlockNext, and exitActivated keeps this to a single time.
			lip.activateExits();
			// A next level is unlocked only if it was still locked and this level is in a pack but
			// is not its last, so the last level of a pack just opens its exit.
			nextLevelJustUnlocked = lip.nextLevelLocked && lip.level.pack != null && !lip.level.isLastLevelInPack();
			if (nextLevelJustUnlocked)
			{
				lip.level.pack.unlockNextLevel();
				Sound.playLevelUnlocked();
				lip.nextLevelLocked = false;
			}
		}

		if (lip.checkpointMunched)
		{
			// cleared first, so that a restart from this copy does not save it again
			lip.checkpointMunched = false;
			// A byte copy rather than a reference, so later play cannot change the checkpoint, and
			// each munch refills the restarts; if serialize fails, null is stored and a later
			// death finishes the level instead of restarting.
			activity.checkpointLevelInPlay = serialize(lip);
			activity.checkpointRestartCount = GameActivity.CHECKPOINT_RESTARTS_QTY;
			lip.setLevelProgression(LevelInPlay.PROGRESS_DISPLAY_CHECKPOINT_MUNCHED, 100);
		}

		// a death by the back key happens between ticks, so it is not a playerDeathOccurred
		boolean deathSeenNow = player.playerDead && deathSeenIn != lip;
		// deathSeenNow is true only on the first tick that sees this level's mole dead, whatever
		// killed it.
		if (deathSeenNow)
		{
			deathSeenIn = lip;
			// a self-destruct straight after a restart leaves the level rather than restarting
			quickExit = player.gameExitCountdown == 1;
		}
		// Vibrates on a death and on any tick with explosions; when no vibrator was given it stays
		// null and nothing vibrates.
		if ((lip.playerDeathOccurred || deathSeenNow || lip.explosionsCount > 0) && vibrator != null)
			vibrator.vibrate(VIBRATE_MILLIS);

		// A one-shot flag: the completion panel is raised once, for as long as the exit countdown
		// has left.
		if (lip.levelCompletedThisFrame)
		{
			lip.levelCompletedThisFrame = false;
			lip.setLevelProgression(LevelInPlay.PROGRESS_DISPLAY_COMPLETE_FOR_SCORE, player.gameExitCountdown);
		}
		// Checked on every tick after a completion that may be a record, until a matching table
		// row turns up.
		if (lip.levelCompletedWithPossibleRecord && !lip.levelCompletedWithVerifiedRecord)
			checkForVerifiedRecord();

		// Timed messages run down their counter and then clear; the completion panel is left out
		// so it stays until the exit countdown ends the level, and the pack-conquered message
		// finishes the activity when its time is up.
		if (lip.levelProgressionStatus != LevelInPlay.PROGRESS_DISPLAY_NOTHING && lip.levelProgressionStatus != LevelInPlay.PROGRESS_DISPLAY_COMPLETE_FOR_SCORE && --lip.levelProgressionCounter <= 0)
		{
			if (lip.levelProgressionStatus == LevelInPlay.PROGRESS_DISPLAY_FINISHED)
			{
				stop();
				activity.finish();
				// Returns at once, since the activity is finishing and the exit countdown must not
				// act again.
				return;
			}
			lip.setLevelProgression(LevelInPlay.PROGRESS_DISPLAY_NOTHING, 0);
		}

		// Runs only after a death or a completion and while the countdown is above zero, so
		// onGameExitCountdownFinished fires exactly once, on the tick that takes it to zero.
		if ((player.playerDead || lip.levelCompleted) && player.gameExitCountdown > 0 && --player.gameExitCountdown == 0)
			onGameExitCountdownFinished();
	}

	private void onGameExitCountdownFinished()
	{
		// A death with a checkpoint, restarts left and no quick exit restarts from the checkpoint,
		// carrying the current time bonus; a completed pack level whose pack reports it done shows
		// the pack-conquered message and leaves finishing to tick; every other case stops and
		// finishes the activity.
		LevelInPlay lip = levelInPlay;
		if (lip.player.playerDead)
		{
			if (!quickExit && activity.checkpointLevelInPlay != null && activity.checkpointRestartCount > 0)
			{
				// Stopped before the restart, whose start then begins a new loop for the new
				// level.
				stop();
				activity.restartMidLevel(lip.timeBonus);
				return;
			}
		}
		else if (lip.level.pack != null && lip.level.pack.onLevelComplete())
		{
			lip.setLevelProgression(LevelInPlay.PROGRESS_DISPLAY_FINISHED, PACK_CONQUERED_TICKS);
			return;
		}
		stop();
		activity.finish();
	}

	/**
	 * Watches the level's tables, which the lite sync fills, for the score just made.
	 */
	private void checkForVerifiedRecord()
	{
		LevelInPlay lip = levelInPlay;
		Level.HighScore[][] tables = { lip.level.globalHighScore, lip.level.nationalHighScore, lip.level.localHighScore };
		// World, national and local tables are searched in that order and the first match wins; a
		// match needs the same nonzero score and the user's initials ignoring case, or the
		// not-provided marker when the user has none. Row i of table t picks RECORD_TEXTS[t][i],
		// so a match in the local table's second row shows the local second-place text.
		for (int t = 0; t < tables.length; t++)
		{
			for (int i = 0; i < tables[t].length; i++)
			{
				Level.HighScore hs = tables[t][i];
				if (hs.score == lip.player.score && hs.score > 0 && (hs.initials.equalsIgnoreCase(UserPrefs.userInitials)
						|| (UserPrefs.userInitials.length() == 0 && hs.initials.equals(Database.HIGHSCORE_INITIALS_NOT_PROVIDED))))
				{
					lip.levelCompletedWithVerifiedRecord = true;
					lip.levelCompletedRecordText1 = getResources().getString(RECORD_TEXTS[t][i]);
					lip.levelCompletedRecordText2 = "";
					if (t == 0)
						Sound.playNicholasNewWordRecordGoodShow();
					else if (t == 1)
						Sound.playNicholasNewNationalRecordThatsMyMole();
					else
						Sound.playNicholasNewLocalRecord();
					return;
				}
			}
		}
	}

	/**
	 * Rows follow the table order used above, world, national, local; columns are first, second
	 * and third place.
	 */
	private static final int[][] RECORD_TEXTS = {
		{ R.string.gv_newworldrecord, R.string.gv_world2ndplace, R.string.gv_world3rdplace },
		{ R.string.gv_newnationalrecord, R.string.gv_national2ndplace, R.string.gv_national3rdplace },
		{ R.string.gv_newlocalrecord, R.string.gv_local2ndplace, R.string.gv_local3rdplace } };

	static byte[] serialize(LevelInPlay lip)
	{
		// Writes the level's whole object graph with Java serialization, so every object it
		// reaches must be Serializable; any IOException, NotSerializableException included, is
		// printed and turned into a null result.
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(lip);
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A tap or trackball roll first, then held keys, the touch screen and tilt. Only one axis at
	 * a time, since the mole cannot push diagonally.
	 */
	private int[] heldDirection()
	{
		// Each source is used only when all before it give zero, so a pending left tap beats a
		// held down key.
		int dx = pendingDX, dy = pendingDY;
		if (dx == 0 && dy == 0)
		{
			dx = keyDX;
			dy = keyDY;
		}
		if (dx == 0 && dy == 0)
		{
			dx = touchDX;
			dy = touchDY;
		}
		if (dx == 0 && dy == 0 && tiltInUse && tiltEventOccurred)
		{
			dx = tiltX;
			dy = tiltY;
		}
		// When a source gives both axes, x wins: a tilt of (1, 1) becomes (1, 0). A new array is
		// returned on each call.
		if (dx != 0)
			dy = 0;
		return new int[] { dx, dy };
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Setting held and pending together means even a press released before the next tick moves
		// one cell, since key up clears only the held value; the other axis is zeroed so the
		// latest key wins. Back kills the mole through die(true), and tick then sees it as a new
		// death.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_LEFT: keyDX = pendingDX = -1; keyDY = pendingDY = 0; return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT: keyDX = pendingDX = 1; keyDY = pendingDY = 0; return true;
		case KeyEvent.KEYCODE_DPAD_UP: keyDY = pendingDY = -1; keyDX = pendingDX = 0; return true;
		case KeyEvent.KEYCODE_DPAD_DOWN: keyDY = pendingDY = 1; keyDX = pendingDX = 0; return true;
		case KeyEvent.KEYCODE_BACK:
			levelInPlay.player.die(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Releasing either key of an axis clears that axis, so after pressing left, pressing right
		// and releasing left, the mole stops. Back is consumed on release too, so it goes no
		// further than this view.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyDX = 0;
			return true;
		case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
			keyDY = 0;
			return true;
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		// Rolls are summed until either axis reaches UserPrefs.trackballSensitivity, then give one
		// pending cell along the larger axis and start a new sum, dropping any excess; for
		// sensitivity S, a roll of S/2 and then one of -2S sum to -1.5S and move left.
		trackballX += event.getX();
		trackballY += event.getY();
		if (Math.abs(trackballX) >= UserPrefs.trackballSensitivity || Math.abs(trackballY) >= UserPrefs.trackballSensitivity)
		{
			if (Math.abs(trackballX) >= Math.abs(trackballY))
			{
				pendingDX = trackballX > 0 ? 1 : -1;
				pendingDY = 0;
			}
			else
			{
				pendingDX = 0;
				pendingDY = trackballY > 0 ? 1 : -1;
			}
			trackballX = trackballY = 0;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false leaves touches unconsumed, so the screen does not steer the mole.
		if (UserPrefs.touchMethod == UserPrefs.TOUCHMETHOD_NONE)
			return false;
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		float x = event.getX(), y = event.getY();
		// Cleared on every event, so a touch steers only while it is down and each event decides
		// afresh; up and cancel stop the mole.
		touchDX = touchDY = 0;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			return true;
		if (action == MotionEvent.ACTION_DOWN)
		{
			touchDownX = x;
			touchDownY = y;
		}
		if (UserPrefs.touchMethod == UserPrefs.TOUCHMETHOD_GESTURES)
		{
			// Offset from where this touch began: 5 pixels does nothing, and 40 across by 10 down
			// means right.
			float dx = x - touchDownX, dy = y - touchDownY;
			if (Math.max(Math.abs(dx), Math.abs(dy)) >= GESTURE_THRESHOLD_PIXELS)
				setTouchDirection(dx, dy);
		}
		else if (UserPrefs.touchMethod == UserPrefs.TOUCHMETHOD_EDGETOUCH)
		{
			// towards the edge touched: the offset from the centre, as a share of the screen
			setTouchDirection((x - getWidth() / 2f) / getWidth(), (y - getHeight() / 2f) / getHeight());
		}
		else if (UserPrefs.touchMethod == UserPrefs.TOUCHMETHOD_PADS)
		{
			// Laid out again on each touch, so the pads follow a change of size or settings; where
			// pads overlap, the later one in the order wins.
			layoutPads();
			for (int i = 0; i < pads.length; i++)
			{
				if (pads[i].contains((int)x, (int)y))
				{
					touchDX = PAD_DX[i];
					touchDY = PAD_DY[i];
				}
			}
		}
		return true;
	}

	private void setTouchDirection(float dx, float dy)
	{
		// Only one axis is set and the other stays zero from onTouchEvent; ties go to x, and (0,
		// 0), which an edge touch at the exact centre gives, means left.
		if (Math.abs(dx) >= Math.abs(dy))
			touchDX = dx > 0 ? 1 : -1;
		else
			touchDY = dy > 0 ? 1 : -1;
	}

	/**
	 * Places the left, right, up and down pads in the bottom corners, by the pad settings.
	 */
	private void layoutPads()
	{
		int layout = UserPrefs.touchPadLayout;
		// The two all-in-one layouts form a plus sign: left and right at columns 0 and 2 of row 1,
		// with up above and down below column 1. The split layouts put left and right side by side
		// on the bottom row and up above down in one column, each pair in its own corner.
		boolean cross = layout == UserPrefs.TOUCHPAD_LAYOUT_ALL_LEFT || layout == UserPrefs.TOUCHPAD_LAYOUT_ALL_RIGHT;
		boolean horizontalRight = layout == UserPrefs.TOUCHPAD_LAYOUT_ALL_RIGHT || layout == UserPrefs.TOUCHPAD_LAYOUT_VERT_LEFT_HORIZ_RIGHT;
		boolean verticalRight = layout == UserPrefs.TOUCHPAD_LAYOUT_ALL_RIGHT || layout == UserPrefs.TOUCHPAD_LAYOUT_HORIZ_LEFT_VERT_RIGHT;
		// grid positions (column, row up from the bottom) of left, right, up and down
		placePad(0, 0, cross ? 1 : 0, horizontalRight);
		placePad(1, cross ? 2 : 1, cross ? 1 : 0, horizontalRight);
		placePad(2, cross ? 1 : 0, cross ? 2 : 1, verticalRight);
		placePad(3, cross ? 1 : 0, 0, verticalRight);
	}

	private void placePad(int pad, int column, int row, boolean fromRight)
	{
		// Sizes are density-independent, so they are scaled; column counts inward from the chosen
		// side and row counts up from the bottom. With size 40, separation 10, edge 5, density 1
		// and a 320 by 480 view, column 1 of row 0 on the left is at x 55, y 435, and on the right
		// x becomes 320 - 55 - 40 = 225.
		float density = getResources().getDisplayMetrics().density;
		int size = (int)(UserPrefs.touchPadSize * density);
		int step = size + (int)(UserPrefs.touchPadSeperation * density);
		int edge = (int)(UserPrefs.touchPadEdgeClearance * density);
		int x = edge + column * step;
		int y = getHeight() - edge - size - row * step;
		if (fromRight)
			x = getWidth() - x - size;
		pads[pad].set(x, y, x + size, y + size);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Draws in level coordinates shifted by the scroll, then restores the canvas and adds the
		// status line, pads and messages in view coordinates.
		LevelInPlay lip = levelInPlay;
		if (lip == null || offscreen == null)
			return;
		int w = getWidth(), h = getHeight();
		LevelInPlay.Player player = lip.player;
		int scrollX = scrollFor(player.getPixelX(), w, lip.sizeInPixels.x, lip.level.wrapX);
		int scrollY = scrollFor(player.getPixelY(), h, lip.sizeInPixels.y, lip.level.wrapY);

		canvas.save();
		canvas.translate(-scrollX, -scrollY);
		// Border paint fills the whole view first, so any space beyond the edges of a non-wrapping
		// level shows the border texture.
		canvas.drawRect(scrollX, scrollY, scrollX + w, scrollY + h, borderPaint);
		// on a wrapping level the copies either side show what lies round the edge
		int copiesX = lip.level.wrapX ? 1 : 0, copiesY = lip.level.wrapY ? 1 : 0;
		// With both axes wrapping, the level is drawn as a 3 by 3 grid of copies, each with its
		// own moving blocks, sprites and mole.
		for (int cy = -copiesY; cy <= copiesY; cy++)
		{
			for (int cx = -copiesX; cx <= copiesX; cx++)
			{
				int ox = cx * lip.sizeInPixels.x, oy = cy * lip.sizeInPixels.y;
				canvas.drawBitmap(offscreen, ox, oy, null);
				for (LevelInPlay.Movable m : lip.movers)
				{
					// Moving blocks sit at their grid cell plus the pixel offset of the move in
					// progress; destroyed ones are skipped.
					if (m != null && m.isMoving && !m.destroyed)
						m.draw(canvas, ox + m.x * LevelInPlay.BLOCK_SIZE + m.pixelOffset.x, oy + m.y * LevelInPlay.BLOCK_SIZE + m.pixelOffset.y);
				}
				for (int i = 0; i < lip.sprites.size(); i++)
				{
					LevelInPlay.Sprite s = lip.sprites.get(i);
					s.draw(canvas, ox + s.x, oy + s.y);
				}
				// A dead mole is not drawn.
				if (!player.playerDead)
					Graphics.get(player.playerFrameId).draw(canvas, ox + player.getPixelX(), oy + player.getPixelY());
			}
		}
		canvas.restore();

		if (UserPrefs.touchMethod == UserPrefs.TOUCHMETHOD_PADS)
			drawPads(canvas);
		drawStatusLine(canvas, w);
		// The completion panel takes precedence over other messages, and the initials prompt shows
		// only when no message is up, three and a half lines above the bottom.
		if (lip.levelProgressionStatus == LevelInPlay.PROGRESS_DISPLAY_COMPLETE_FOR_SCORE)
			drawCompletionPanel(canvas, w, h);
		else if (lip.levelProgressionStatus != LevelInPlay.PROGRESS_DISPLAY_NOTHING)
			drawProgressionBox(canvas, w, h, player.getPixelY() - scrollY);
		else if (willYouJustEnterYourDamnedInitialsAlready)
			drawLines(canvas, w, h - (int)(3.5f * lineHeight()), new String[] { string(R.string.gv_enterinitials1), string(R.string.gv_enterinitials2), string(R.string.gv_enterinitials3) });
	}

	/**
	 * The left or top of the view in level pixels, keeping the mole in the middle. A level that
	 * does not wrap stops scrolling at its edges, and one smaller than the view sits in the middle.
	 */
	private int scrollFor(int molePixel, int viewSize, int levelSize, boolean wrap)
	{
		// With a 320-pixel view and a 480-pixel level, a mole near the left gives a negative
		// scroll that is clamped to 0; a 200-pixel level gives (200 - 320) / 2 = -60, which draws
		// the level 60 pixels in from the left. A wrapping level may scroll below 0 or past its
		// size, and the copies in onDraw cover that.
		int scroll = molePixel + LevelInPlay.BLOCK_SIZE / 2 - viewSize / 2;
		if (wrap)
			return scroll;
		if (levelSize <= viewSize)
			return (levelSize - viewSize) / 2;
		return Math.max(0, Math.min(scroll, levelSize - viewSize));
	}

	private void drawStatusLine(Canvas canvas, int w)
	{
		LevelInPlay lip = levelInPlay;
		// A bar one line plus 4 pixels high holds the score, then four icon and number pairs taken
		// by index from icons and values. Each icon is centred as if 16 pixels high, its number
		// starts 18 pixels on, 12 pixels separate the entries, and the baseline leaves room for
		// descenders.
		int lh = lineHeight();
		canvas.drawRect(0, 0, w, lh + 4, boxPaint);
		float x = 4;
		float base = lh - textPaint.descent() + 2;
		String score = string(R.string.gv_score) + " " + lip.player.score;
		canvas.drawText(score, x, base, textPaint);
		x += textPaint.measureText(score) + 12;
		int[] icons = { R.drawable.emerald_small, R.drawable.stopwatch, R.drawable.sapphire_small, R.drawable.mongy_small };
		int[] values = { lip.diamonds, lip.timeBonus, lip.player.sapphiresCollected, lip.player.mongiesSlain };
		for (int i = 0; i < icons.length; i++)
		{
			Graphics.get(icons[i]).draw(canvas, (int)x, (lh + 4 - 16) / 2);
			x += 18;
			String v = String.valueOf(values[i]);
			canvas.drawText(v, x, base, textPaint);
			x += textPaint.measureText(v) + 12;
		}
	}

	private void drawProgressionBox(Canvas canvas, int w, int h, int moleScreenY)
	{
		LevelInPlay lip = levelInPlay;
		if (lip.levelProgressionLine1 == null)
			fillProgressionLines();
		String[] lines = { lip.levelProgressionLine1, lip.levelProgressionLine2, lip.levelProgressionLine3, lip.levelProgressionLine4 };
		int n = 0;
		while (n < lines.length && lines[n] != null)
			n++;
		if (n == 0)
			return;
		String[] shown = new String[n];
		System.arraycopy(lines, 0, shown, 0, n);
		int boxHeight = n * lineHeight() + 8;
		// keep the box away from the mole
		lip.levelProgressionMessagePosition = (moleScreenY < h / 2) ? LevelInPlay.MESSAGE_POSITION_BOTTOM : LevelInPlay.MESSAGE_POSITION_TOP;
		// The side is worked out again every frame, so the box moves if the mole crosses the
		// middle; at the top it starts below the status bar.
		int top = (lip.levelProgressionMessagePosition == LevelInPlay.MESSAGE_POSITION_TOP) ? lineHeight() + 12 : h - boxHeight - 12;
		drawLines(canvas, w, top, shown);
	}

	/**
	 * The message texts for the progression state, made when the state is first shown.
	 */
	private void fillProgressionLines()
	{
		LevelInPlay lip = levelInPlay;
		switch (lip.levelProgressionStatus)
		{
		case LevelInPlay.PROGRESS_DISPLAY_PERCENTAGE_REQUIRED:
			int n = lip.progressNumberRequiredToUnlockNext;
			lip.levelProgressionLine1 = string(R.string.gv_collectemeralds1);
			// The number comes before a singular or plural word, the singular chosen only for n of
			// 1.
			lip.levelProgressionLine2 = n + " " + string(n == 1 ? R.string.gv_collectemeralds3b : R.string.gv_collectemeralds3a);
			lip.levelProgressionLine3 = string(R.string.gv_collectemeralds2);
			break;
		case LevelInPlay.PROGRESS_DISPLAY_LEVEL_UNLOCKED:
			lip.levelProgressionLine1 = string(R.string.gv_exitactivated1);
			// Uses nextLevelJustUnlocked as it stands when the text is first made.
			if (nextLevelJustUnlocked)
			{
				lip.levelProgressionLine2 = string(R.string.gv_nextlevelunlocked);
				lip.levelProgressionLine3 = lip.nextLevelName;
			}
			else
			{
				// The b texts are used when diamonds are still left after the exit opened, the a
				// texts when none are.
				lip.levelProgressionLine2 = string(lip.diamonds > 0 ? R.string.gv_exitactivated2b : R.string.gv_exitactivated2a);
				lip.levelProgressionLine3 = string(lip.diamonds > 0 ? R.string.gv_exitactivated3b : R.string.gv_exitactivated3a);
			}
			break;
		case LevelInPlay.PROGRESS_DISPLAY_CHECKPOINT_MUNCHED:
			lip.levelProgressionLine1 = string(R.string.gv_checkpoint_activated);
			lip.levelProgressionLine2 = string(R.string.gv_points_deducted);
			lip.levelProgressionLine3 = string(R.string.gv_five_restarts);
			break;
		case LevelInPlay.PROGRESS_DISPLAY_CHECKPOINT_ACTIVATED:
			// The restart number counts used restarts: after the first restart
			// checkpointRestartCount is one below CHECKPOINT_RESTARTS_QTY, so the line reads 1 of
			// CHECKPOINT_RESTARTS_QTY.
			lip.levelProgressionLine1 = String.format(string(R.string.gv_restart_x_of_y),
					GameActivity.CHECKPOINT_RESTARTS_QTY - activity.checkpointRestartCount, GameActivity.CHECKPOINT_RESTARTS_QTY);
			break;
		case LevelInPlay.PROGRESS_DISPLAY_FINISHED:
			lip.levelProgressionLine1 = string(R.string.gv_levelpackconquered);
			break;
		}
	}

	private void drawCompletionPanel(Canvas canvas, int w, int h)
	{
		LevelInPlay lip = levelInPlay;
		// Time bonus, sapphires and slayings come from the level's latest saved score, which must
		// exist by now. A time bonus is shown only when every diamond was collected, the two
		// record lines come last, and the box is centred vertically.
		Level.Score s = lip.level.myLatestScore;
		String[] lines = {
			string(R.string.gv_levelcompleted),
			string(R.string.gv_score) + ": " + lip.player.score,
			lip.diamonds == 0 ? string(R.string.gv_timebonus) + ": " + s.timebonus : string(R.string.gv_notimebonus),
			string(R.string.gv_sapphires) + ": " + s.sapphires + "   " + string(R.string.gv_slayings) + ": " + s.slayings,
			lip.levelCompletedRecordText1,
			lip.levelCompletedRecordText2 };
		drawLines(canvas, w, (h - lines.length * lineHeight()) / 2, lines);
	}

	/**
	 * A dark box across the middle of the view with the lines centred in it.
	 */
	private void drawLines(Canvas canvas, int w, int top, String[] lines)
	{
		int lh = lineHeight();
		// The widest line sets the box width, with 8 pixels each side and 4 above; each line is
		// centred on its own, with its baseline one descent above the bottom of its slot.
		float width = 0;
		for (String line : lines)
			width = Math.max(width, textPaint.measureText(line));
		float left = (w - width) / 2 - 8;
		canvas.drawRect(left, top, left + width + 16, top + lines.length * lh + 8, boxPaint);
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], (w - textPaint.measureText(lines[i])) / 2, top + 4 + (i + 1) * lh - textPaint.descent(), textPaint);
	}

	private void drawPads(Canvas canvas)
	{
		// Pads are laid out again before drawing so they match the hit areas onTouchEvent uses;
		// each arrow is dropped a third of a line below the pad's centre so that it sits near the
		// middle.
		layoutPads();
		String[] arrows = { "<", ">", "^", "v" };
		for (int i = 0; i < pads.length; i++)
		{
			canvas.drawRect(pads[i], boxPaint);
			canvas.drawText(arrows[i], pads[i].centerX() - textPaint.measureText(arrows[i]) / 2, pads[i].centerY() + lineHeight() / 3, textPaint);
		}
	}

	private int lineHeight()
	{
		// Font spacing rounded to the nearest pixel.
		return (int)(textPaint.getFontSpacing() + 0.5f);
	}

	private String string(int id)
	{
		return getResources().getString(id);
	}
}
