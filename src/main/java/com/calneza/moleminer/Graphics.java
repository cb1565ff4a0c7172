/*
 * Loads and caches the game's bitmaps. init runs once, guarded by res being null, and loads a
 * font, a pre-rotated rock and a fixed set of drawables into the images list. Each slot in that
 * list is indexed by the low 16 bits of the resource id, so a lookup needs no map. get declares a
 * missing entry on demand, while draw skips any slot that was never declared.
 * MoleMinerApp.theAppContext must be set before init is called.
 */
package com.calneza.moleminer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;

/**
 * Class which stores all graphics used by the game.
 * Also provides a more versatile Graphic class that can be used as a base class for various more intelligent graphics-related classes.
 */
public class Graphics {
	/**
	 * A non-null res also marks init as already done.
	 */
	static Resources res;
	static Typeface typefaceScoresEtc;
	/**
	 * A sparse list: slots for ids that were never declared stay null.
	 */
	static ArrayList<Graphic> images = new ArrayList<Graphic>();
	/**
	 * Kept outside images because it is drawn by angle rather than by resource id.
	 */
	static GraphicRotatable rock;
	
	static void init()
	{
		if (res == null)
		{
			Context context = MoleMinerApp.theAppContext;
			typefaceScoresEtc = Typeface.createFromAsset(context.getAssets(), "ice_age.ttf");
			res = context.getResources();
			// This only pre-sizes storage; ensureBigEnough still has to add the null slots.
			images.ensureCapacity(100);
			rock = new GraphicRotatable(res, R.drawable.rock);
			// object types
			declare(R.drawable.egg);
			// Declaration order does not matter, because each slot comes from the id itself.
			declare(R.drawable.egg_cracked);
			declare(R.drawable.emerald);
			declare(R.drawable.key1);
			declare(R.drawable.key2);
			declare(R.drawable.key3);
			declare(R.drawable.earth);
			declare(R.drawable.safe1);
			declare(R.drawable.safe2);
			declare(R.drawable.safe3);
			declare(R.drawable.pbrounded);
			declare(R.drawable.pbsquare);
			declare(R.drawable.balloon1);
			declare(R.drawable.balloon2);
			declare(R.drawable.balloon3);
			declare(R.drawable.ice_block);
			declare(R.drawable.ice_block_rounded);
			declare(R.drawable.electro_block);
			declare(R.drawable.electro_block2);
			declare(R.drawable.tonic_block);
			declare(R.drawable.dynamite_block);
			declare(R.drawable.rocket);
			declare(R.drawable.black_ice_square);
			declare(R.drawable.black_ice_rounded);
			declare(R.drawable.checkpoint);
			declare(R.drawable.checkpoint_fill_black);
			declare(R.drawable.checkpoint_fill_white);
			declare(R.drawable.explosion1);
			declare(R.drawable.explosion2);
			declare(R.drawable.explosion3);
			declare(R.drawable.explosion4);
			declare(R.drawable.explosion5);
			declare(R.drawable.explosion6);
			declare(R.drawable.explosion7);
			declare(R.drawable.explosion8);
			declare(R.drawable.explosion9);
			declare(R.drawable.explosion10);
			declare(R.drawable.explosion11);
			declare(R.drawable.explosion12);
			declare(R.drawable.explosion13);
			declare(R.drawable.explosion14);
			declare(R.drawable.explosion15);
			declare(R.drawable.explosion16);
			declare(R.drawable.dervishtrap1);
			declare(R.drawable.dervishtrap2);
			declare(R.drawable.dervishtrap3);
			declare(R.drawable.exit_disabled);
			declare(R.drawable.exit1);
			declare(R.drawable.mongy1);
			declare(R.drawable.mongy2);
			declare(R.drawable.mongy3);
			declare(R.drawable.mongy4);
			declare(R.drawable.mongy5);
			declare(R.drawable.mongy_die1);
			declare(R.drawable.mongy_die2);
			declare(R.drawable.mongy_die3);
			declare(R.drawable.mongy_die4);
			declare(R.drawable.mongy_die5);
			declare(R.drawable.mongy_die6);
			declare(R.drawable.mongy_die7);
			declare(R.drawable.mongy_die8);
			declare(R.drawable.mongy_die9);
			declare(R.drawable.mongy_die10);
			declare(R.drawable.dervish1_1);
			declare(R.drawable.dervish1_2);
			declare(R.drawable.dervish1_3);
			declare(R.drawable.dervish2_1);
			declare(R.drawable.dervish2_2);
			declare(R.drawable.dervish2_3);
			declare(R.drawable.dervish3_1);
			declare(R.drawable.dervish3_2);
			declare(R.drawable.dervish3_3);
			declare(R.drawable.sapphire);
			declare(R.drawable.mole_turning_left);
			declare(R.drawable.mole_turning_center);
			declare(R.drawable.mole_turning_right);
			declare(R.drawable.mole_up_left);
			declare(R.drawable.mole_up_right);
			declare(R.drawable.mole_up_up);
			declare(R.drawable.mole_left_frame1);
			declare(R.drawable.mole_left_frame2);
			declare(R.drawable.mole_left_frame3);
			declare(R.drawable.mole_left_frame4);
			declare(R.drawable.mole_left_frame5);
			declare(R.drawable.mole_left_frame6);
			declare(R.drawable.mole_left_frame7);
			declare(R.drawable.mole_left_frame8);
			declare(R.drawable.mole_right_frame1);
			declare(R.drawable.mole_right_frame2);
			declare(R.drawable.mole_right_frame3);
			declare(R.drawable.mole_right_frame4);
			declare(R.drawable.mole_right_frame5);
			declare(R.drawable.mole_right_frame6);
			declare(R.drawable.mole_right_frame7);
			declare(R.drawable.mole_right_frame8);
			declare(R.drawable.mole_up_frame1);
			declare(R.drawable.mole_up_frame2);
			declare(R.drawable.mole_up_frame3);
			declare(R.drawable.mole_up_frame4);
			declare(R.drawable.mole_up_frame5);
			declare(R.drawable.mole_up_frame6);
			declare(R.drawable.mole_up_frame7);
			declare(R.drawable.mole_up_frame8);
			declare(R.drawable.mole_down_frame1);
			declare(R.drawable.mole_down_frame2);
			declare(R.drawable.mole_down_frame3);
			declare(R.drawable.mole_down_frame4);
			declare(R.drawable.mole_down_frame5);
			declare(R.drawable.mole_down_frame6);
			declare(R.drawable.mole_down_frame7);
			declare(R.drawable.mole_down_frame8);
			
			// game ui
			declare(R.drawable.emerald_small);
			declare(R.drawable.stopwatch);
			
			// debug
			declare(R.drawable.debug_occupiedby);
			declare(R.drawable.debug_beingexitedby);
		}
	}
	
	/**
	 * The cast throws ClassCastException if the resource is not a bitmap drawable, and
	 * getDrawable9 behaves the same way for nine-patches.
	 */
	static BitmapDrawable getDrawable(int id)
	{
		return (BitmapDrawable)res.getDrawable(id);
	}
	
	static NinePatchDrawable getDrawable9(int id)
	{
		return (NinePatchDrawable)res.getDrawable(id);
	}
	
	/**
	 * Grows the list with nulls until its size reaches index+2; for example, index 5 on an empty
	 * list adds seven nulls and stops once 5 >= 6 is false.
	 */
	static void ensureBigEnough(int index)
	{
		// Pre-expands the images arraylist. Must be pre-expanded because the first graphic to be defined is not necessarily graphic #1
		while (index >= images.size()-1)
			images.add(null);
	}
	
	static void declare(int resId)
	{
		// declare the graphic with this resid
		int index = resId & 0xFFFF;
		// Assumes declared drawables differ in their low 16 bits; declaring an id whose slot is
		// already filled keeps the existing Graphic, so repeats are harmless.
		ensureBigEnough(index);
		Graphic g = images.get(index);
		if (g == null)
		{
			g = new Graphic(res, resId);
			images.set(index, g);
		}
	}
	
	static Graphic get(int id)
	{
		// Get the image from the images table, declaring it first if needed
		int index = id & 0xFFFF;
		// The size is checked first, so an id past the end of the list is declared rather than
		// indexed.
		if (index >= images.size() || images.get(index)==null)
			declare(id);
		return images.get(index);
	}
	
	static public void draw(int resId, Canvas canvas, int dx, int dy)
	{
		if (resId != 0) // ignore references to rId==0
		{
			// Unlike get, this never declares anything: an id whose slot is empty draws nothing.
			Graphic g = images.get(resId & 0xFFFF);
			if (g != null)
			{
				g.draw(canvas, dx, dy);
			}
		}
	}
	
	/**
	 * Graphic class used in place of a Drawable
	 */
	static public class Graphic {
		Bitmap bmp;
		
		/**
		 * Leaves bmp null; this is the constructor that GraphicRotatable uses.
		 */
		Graphic()
		{
			// do nothing
		}
		
		Graphic(Resources res, int resId)
		{
			bmp = BitmapFactory.decodeResource(res, resId);
		}
		
		public void draw(Canvas canvas, int x, int y)
		{
			// Draws at full size with no Paint, placing the top-left corner at x,y.
			canvas.drawBitmap(bmp, x, y, null);
		}
	}
	
	static public class GraphicRotatable extends Graphic {
		// 36 pre-rotated copies of the bitmap, one per 10 degrees
		public Bitmap[] bmp;
		
		GraphicRotatable(Resources res, int resId)
		{
			Bitmap sbmp = BitmapFactory.decodeResource(res, resId);
			int w = sbmp.getWidth();
			int h = sbmp.getHeight();
			Canvas c = new Canvas();
			bmp = new Bitmap[36];
			Matrix m = new Matrix();
			for (int i=0; i<36; i++)
			{
				// Rotates by i*10 degrees about the centre; corners that leave the w by h frame
				// are clipped.
				m.setRotate(i*10, w/2, h/2);
				Bitmap tmpbmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				c.setBitmap(tmpbmp);
				c.drawARGB(0, 0, 0, 0); // ensure is transparent
				c.drawBitmap(sbmp, m, null);
				// The rotated image is copied unchanged, with the matrix reset to identity, into
				// the bitmap that is kept, so the temporary one can be recycled.
				bmp[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				c.setBitmap(this.bmp[i]);
				m.reset();
				c.drawBitmap(tmpbmp, m, null);
				tmpbmp.recycle();
			}
		}
		
		/**
		 * The angle in degrees is truncated toward zero onto the 36 copies, so 25 gives copy 2 (20
		 * degrees). Negative angles count back from 36: -25 gives 2, then 36-2 = 34 (340 degrees,
		 * which is -20), and -10 gives 35. Larger angles wrap by %36.
		 */
		public void draw(Canvas canvas, int x, int y, float angle)
		{
			int a = (int)(angle/10);
			boolean neg=false;
			if (a<0)
			{
				a=-a;
				neg=true;
			}
			a%=36;
			if (neg)
				a=(36-a)%36;
			canvas.drawBitmap(bmp[a], x, y, null);
		}
	}
}
