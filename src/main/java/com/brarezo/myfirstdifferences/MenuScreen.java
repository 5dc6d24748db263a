/*
 * Draws and drives a level-select menu: a set of puzzle tiles, difficulty buttons, a more-games
 * button and pop-up help panels, with a pulsing star cursor over the next tile to play. The
 * constructor loads tile images and coordinates from resource arrays looked up by name through
 * reflection. initScale then fits the menu to the canvas and prerenders the static layer, and
 * redraw lazily composites the state-dependent foreground whenever mRedrawNeeded is set. doDraw
 * blits that foreground each frame and overlays the help panel and cursor, while onTouchEvent maps
 * taps back into background units and reports them to the MenuListener. Progress is per-tile
 * completion flags per difficulty, a cursor index and whole-difficulty flags, which setCompleted
 * advances and saveState/restoreState persist; initScale must run before the first doDraw or
 * touch.
 */
package com.brarezo.myfirstdifferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class MenuScreen implements Screen
{
    /**
     * Field names inside R.array, resolved with reflection at runtime, so a renamed array surfaces
     * as an exception rather than a build error.
     */
    private static final String MENU_COMPLETED_RES = "menuItemsCompleted";
    private static final String MENU_ITEM_COORD_RES = "menuItemsCoord";
    private static final String DIFFICULTY_ITEMS_RES = "difficultyItems";
    private static final String DIFFICULTY_ITEMS_SELECTED_RES = "difficultyItemsSelected";
    private static final String DIFFICULTY_ITEMS_COORD_RES = "difficultyItemsCoord";
    /**
     * Each tile's saved bitmask is stored under this prefix plus the tile index, e.g.
     * "puzzleCompleted3".
     */
    private static final String COMPLETED_PREF_PUZZLE_PREFIX = "puzzleCompleted";
    /**
     * setLocked starts at this index, so tiles 0 and 1 keep whatever lock state they had.
     */
    private static final int UNLOCKED_LEVELS = 2;
    /**
     * One bit per difficulty in the saved int; a tile finished on easy and hard saves 0x001 |
     * 0x004 = 5.
     */
    private static final int EASY_MASK = 0x001;
    private static final int MEDIUM_MASK = 0x002;
    private static final int HARD_MASK = 0x004;

    /**
     * Receives taps: onMenuItemActivated gets the tile index, or -1 for the more-games button.
     */
    public interface MenuListener
    {
        void onMenuItemActivated(int idx);
        void onLockedContentPressed();
    }
    
    /**
     * One puzzle tile: its own picture, a completion flag per difficulty and a position; the
     * shared overlay bitmaps and cursor state come from the enclosing screen.
     */
    private final class MenuItem
    {
        private final Bitmap m_available;
        private final boolean m_isCompleted[];
        private final Point m_initCoord;
        /**
         * m_initCoord is the configured position from resources, m_coord the position after
         * centring, both in background units.
         */
        private final Point m_coord;
        private final int m_idx;
        private boolean m_isLocked;
        
        public MenuItem(final Bitmap available, int idx, int x, int y)
        {
            m_available = available;
            m_isCompleted = new boolean[Constants.LEVELS];
            m_idx = idx;
            m_initCoord = new Point(x, y);
            m_coord = new Point(m_initCoord);
        }
        
        public boolean isLocked()
        {
            return m_isLocked;
        }
        
        public void setLocked(boolean lock)
        {
            m_isLocked = lock;
        }
        
        /**
         * Tiles up to the cursor are open, but tiles 10, 11 and 12 also need every earlier
         * difficulty fully completed, since the conditions stack: tile 11 needs easy and medium,
         * tile 12 needs all three.
         */
        public boolean isAvailable()
        {
            return m_idx <= mCursorIdx
                   && (m_idx < 10 || m_wholeLevelCompleted[Constants.EASY_LEVEL])
                   && (m_idx < 11 || m_wholeLevelCompleted[Constants.MEDIUM_LEVEL])
                   && (m_idx < 12 || m_wholeLevelCompleted[Constants.HARD_LEVEL]);
        }
        
        public boolean isCompleted(int level)
        {
            return m_isCompleted[level];
        }

        public void setCompleted(int level, boolean value)
        {
            m_isCompleted[level] = value;
        }
        
        public int getPositionX()
        {
            return m_coord.x;
        }
        
        public int getPositionY()
        {
            return m_coord.y;
        }
        
        public int getWidth()
        {
            return m_available.getWidth();
        }
        
        public int getHeight()
        {
            return m_available.getHeight();
        }
        
        /**
         * Resetting to the initial position before offsetting keeps repeated initScale calls from
         * accumulating shifts.
         */
        public void shift(int dx, int dy)
        {
            m_coord.set(m_initCoord.x, m_initCoord.y);
            m_coord.offset(dx, dy);
        }
        
        public void draw(Canvas canvas)
        {
            // Precedence is locked, then available, then unavailable; a locked tile shows only the
            // lock image regardless of progress.
            if(m_isLocked)
                canvas.drawBitmap(m_locked, m_coord.x, m_coord.y, mPaint);
            else if(isAvailable())
            {
                // The cursor tile shows the shared "next" image instead of its own picture and
                // completion marks.
                if(m_idx == mCursorIdx)
                    canvas.drawBitmap(m_cursored, m_coord.x, m_coord.y, mPaint);
                else
                {
                    canvas.drawBitmap(m_available, m_coord.x, m_coord.y, mPaint);
                    // Completion marks are separate bitmaps drawn at the same origin, so several
                    // can stack on one tile.
                    if(m_isCompleted[Constants.EASY_LEVEL])
                        canvas.drawBitmap(m_easyCompleted, m_coord.x, m_coord.y, mPaint);
                    if(m_isCompleted[Constants.MEDIUM_LEVEL])
                        canvas.drawBitmap(m_mediumCompleted, m_coord.x, m_coord.y, mPaint);
                    if(m_isCompleted[Constants.HARD_LEVEL])
                        canvas.drawBitmap(m_hardCompleted, m_coord.x, m_coord.y, mPaint);
                }
            }
            else
                switch(m_idx)
                {
                    case 10:
                        canvas.drawBitmap(m_unavailable10, m_coord.x, m_coord.y, mPaint);
                        break;
                    case 11:
                        canvas.drawBitmap(m_unavailable11, m_coord.x, m_coord.y, mPaint);
                        break;
                    case 12:
                        canvas.drawBitmap(m_unavailable12, m_coord.x, m_coord.y, mPaint);
                        break;
                    default:
                        canvas.drawBitmap(m_unavailable, m_coord.x, m_coord.y, mPaint);
                        break;
                }
        }

        public void release()
        {
            m_available.recycle();
        }
    }
    
    /**
     * Animated highlight made of four copies of one image in a 2x2 grid, each pulsing in scale
     * with its own phase.
     */
    private final class StarCursor
    {
        /**
         * Half the pulse period in milliseconds; a full grow-and-shrink cycle takes twice this.
         */
        private static final long SHINE_LENGTH = 700;
        
        private Bitmap m_image;
        private long m_initAnimTime;
        private final int[] m_timeOffsets;
        
        public StarCursor(Bitmap image)
        {
            m_image = image;
            
            // Random phase per copy so the four stars do not pulse in step.
            m_timeOffsets = new int[4];
            for(int i = 0; i < m_timeOffsets.length; i++)
                m_timeOffsets[i] = (int)(Math.random() * SHINE_LENGTH);
        }
        
        public int getWidth()
        {
            return m_image.getWidth();
        }

        public int getHeight()
        {
            return m_image.getHeight();
        }
        
        public void draw(Canvas c, int x, int y)
        {
            // Elapsed time is measured from m_initAnimTime, which redraw resets.
            final long animTime = AnimationUtils.currentAnimationTimeMillis() - m_initAnimTime;
            final int w = m_image.getWidth(), h = m_image.getHeight();
            for(int i = 0; i < 2; i++)
                for(int j = 0; j < 2; j++)
                {
                    final int sc = c.save();
                    // Triangle wave over 0 to 1400 ms: scale rises from 0.5 to 1.0 in the first
                    // half and falls back to 0.5 in the second; at 350 ms the scale is 0.5 +
                    // 350/1400 = 0.75.
                    long animTimeTmp = (m_timeOffsets[i * 2 + j] + animTime) % (SHINE_LENGTH * 2);
                    float scale;
                    if(animTimeTmp > SHINE_LENGTH)
                        scale = 1 - (animTimeTmp - SHINE_LENGTH) / (float)(SHINE_LENGTH * 2);
                    else
                        scale = 0.5f + animTimeTmp / (float)(SHINE_LENGTH * 2);
                    // Places cell (i, j) and adds half the shrink in each axis so the scaled image
                    // stays centred in its cell.
                    c.translate(x + i * w + (w - w * scale) / 2, y + j * h + (h - h * scale) / 2);
                    c.scale(scale, scale);
                    c.drawBitmap(m_image, 0, 0, mPaint);
                    c.restoreToCount(sc);
                }
        }
        
        public void release()
        {
            m_image.recycle();
        }
    }
    
    private final ScreenSwitcher mParent;
    private final Paint mPaint;
    
    /**
     * Tiles in resource order; the index is both the array position and the value passed to the
     * listener.
     */
    private final MenuItem[] mItems;
    private final StarCursor mCursor;
    
    private Bitmap m_unavailable;
    private Bitmap m_unavailable10;
    private Bitmap m_unavailable11;
    private Bitmap m_unavailable12;
    private Bitmap m_cursored;
    private Bitmap m_locked;
    private Bitmap m_easyCompleted;
    private Bitmap m_mediumCompleted;
    private Bitmap m_hardCompleted;
    
    /**
     * Bounding box of all tiles in background units, used only to centre the tiles horizontally.
     */
    private final Rect mMenuBox;
    /**
     * Index of the next tile to play; tiles at or below it count as reached.
     */
    private int mCursorIdx;
    /**
     * Per difficulty, true once tiles 0 to 9 are all completed at that difficulty; unlocks tiles
     * 10 to 12.
     */
    private boolean m_wholeLevelCompleted[] = new boolean[Constants.LEVELS];

    /**
     * Prerendered canvas-sized layers: the background never changes after initScale, the
     * foreground is rebuilt by redraw.
     */
    private Bitmap mStaticBackground;
    private Bitmap mStaticForeground;
    private Canvas mStaticForegroundCanvas;
    /**
     * Background-to-canvas scale; drawing happens in background units under this scale, and touch
     * points are divided by it.
     */
    private float m_scale;

    /**
     * Hit rectangles of the difficulty buttons, indexed by difficulty and set in initScale.
     */
    private final Rect m_diffCoords[];

    private MenuListener m_listener;
    
    /**
     * Set by any state change so the next doDraw rebuilds the foreground once instead of every
     * frame.
     */
    private boolean mRedrawNeeded;
    /**
     * At most one help flag is set at a time; each shows the panel beside tile 10, 11 or 12.
     */
    private boolean mShowHelp10;
    private boolean mShowHelp11;
    private boolean mShowHelp12;
    private StaticLayout mHelpText[];
    private Bitmap mHelpPanel;
    private Point mHelpPanelCoords[];
    private Point mHelpTextCoords[];
    private Rect mMoreCoords;

    /**
     * Difficulty level: 0-easy, 1 - medium, 2 - hard
     */
    private int m_level;
    
    /**
     * Decodes every tile and shared bitmap and computes the tile bounding box; reflection or
     * resource failures propagate to the caller.
     */
    public MenuScreen(ScreenSwitcher parent) throws Exception
    {
        mParent = parent;
        mPaint = mParent.mPaint;
        
        final Resources res = mParent.getResources();
        
        // Looks up the R.array id by field name and reads its static int value.
        TypedArray menuItemCompleted = res.obtainTypedArray(R.array.class.getField(MENU_COMPLETED_RES).getInt(null));
        int[] menuItemCoords = res.getIntArray(R.array.class.getField(MENU_ITEM_COORD_RES).getInt(null));
        
        // Coordinates are flat x,y pairs, so the tile count is half the array length.
        mItems = new MenuItem[menuItemCoords.length / 2];
        mCursor = new StarCursor(BitmapFactory.decodeResource(res, R.drawable.star));
        m_unavailable = BitmapFactory.decodeResource(res, R.drawable.unavailable);
        m_unavailable10 = BitmapFactory.decodeResource(res, R.drawable.unavailable10);
        m_unavailable11 = BitmapFactory.decodeResource(res, R.drawable.unavailable11);
        m_unavailable12 = BitmapFactory.decodeResource(res, R.drawable.unavailable12);
        m_cursored = BitmapFactory.decodeResource(res, R.drawable.next);
        m_locked = BitmapFactory.decodeResource(res, R.drawable.locked);
        m_easyCompleted = BitmapFactory.decodeResource(res, R.drawable.easy_completed);
        m_mediumCompleted = BitmapFactory.decodeResource(res, R.drawable.medium_completed);
        m_hardCompleted = BitmapFactory.decodeResource(res, R.drawable.hard_completed);
        
        // Starts at the extremes so the first tile sets each edge through min/max.
        mMenuBox = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        for (int i = 0; i < mItems.length; i++) 
        {
            mItems[i] = new MenuItem(BitmapFactory.decodeResource(res, menuItemCompleted.getResourceId(i, -1)),
                                     i, menuItemCoords[i * 2], menuItemCoords[i * 2 + 1]);
            mMenuBox.left = Math.min(mMenuBox.left, mItems[i].getPositionX());
            mMenuBox.top = Math.min(mMenuBox.top, mItems[i].getPositionY());
            mMenuBox.right = Math.max(mMenuBox.right, mItems[i].getPositionX() + mItems[i].getWidth());
            mMenuBox.bottom = Math.max(mMenuBox.bottom, mItems[i].getPositionY() + mItems[i].getHeight());
        }
        menuItemCompleted.recycle();
        // Adds the left margin to the right edge so centring yields equal margins: tiles spanning
        // x 50 to 750 give right 800, and on a 1000-wide background shift adds 100, leaving 150 on
        // each side.
        mMenuBox.right += mMenuBox.left;
        mMenuBox.left = 0;
        
        // Filled in initScale; until then entries are null.
        m_diffCoords = new Rect[Constants.LEVELS];
    }
    
    /**
     * Builds the scaled static layers for the current canvas size and positions the tiles, buttons
     * and help panels in background units.
     */
    @Override
    public void initScale() 
    {
        final int cvWidth = mParent.getActualWidth(), cvHeight = mParent.getActualHeight();
        mStaticBackground = Bitmap.createBitmap(cvWidth, cvHeight, Bitmap.Config.RGB_565);
        final Canvas staticBackgroundCanvas = new Canvas(mStaticBackground);
        final Resources res = mParent.getResources();
        final Bitmap background = BitmapFactory.decodeResource(res, R.drawable.menu);
        // Fit-inside scale: a 1280x720 canvas and an 800x480 background give min(1.6, 1.5) = 1.5.
        m_scale = Math.min((cvWidth / (float)background.getWidth()), (cvHeight / (float)background.getHeight()));

        // Half the spare width in background units: with the example above, round((1280/1.5 -
        // 800)/2) = 27, and deltaY is 0.
        final int deltaX = Math.round((cvWidth / m_scale - background.getWidth()) / 2);
        final int deltaY = Math.round((cvHeight / m_scale - background.getHeight()) / 2);
        
        for(int i = 0; i < mItems.length; i++)
            mItems[i].shift((background.getWidth() - mMenuBox.right) / 2 + deltaX, deltaY);
        // The background image itself is stretched to the whole canvas; only the items drawn after
        // the scale keep their aspect ratio.
        staticBackgroundCanvas.drawBitmap(background, null, new Rect(0, 0, cvWidth, cvHeight), mPaint);
        
        int sc = staticBackgroundCanvas.save();
        staticBackgroundCanvas.scale(m_scale, m_scale);
        
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.moregames);
        mMoreCoords = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Centres the more-games button horizontally and puts its bottom edge on the bottom of the
        // visible area.
        mMoreCoords.offset((background.getWidth() - bitmap.getWidth()) / 2 + deltaX,
                           Math.round(cvHeight / m_scale) - bitmap.getHeight());
        staticBackgroundCanvas.drawBitmap(bitmap, mMoreCoords.left, mMoreCoords.top, mPaint);
        bitmap.recycle();
        
        bitmap = BitmapFactory.decodeResource(res, R.drawable.difficulty_bck);
        staticBackgroundCanvas.drawBitmap(bitmap, 0, 0, mPaint);
        bitmap.recycle();
        
        // Difficulty buttons use their configured coordinates without deltaX or deltaY; a failure
        // is only logged and drawing continues.
        try
        {
            final TypedArray diffItems = res.obtainTypedArray(R.array.class.getField(DIFFICULTY_ITEMS_RES).getInt(null));
            final int[] diffItemCoords = res.getIntArray(R.array.class.getField(DIFFICULTY_ITEMS_COORD_RES).getInt(null));
            for(int i = 0; i < m_diffCoords.length; i++)
            {
                bitmap = BitmapFactory.decodeResource(res, diffItems.getResourceId(i, -1));
                m_diffCoords[i] = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                m_diffCoords[i].offset(diffItemCoords[i * 2], diffItemCoords[i * 2 +  1]);
                staticBackgroundCanvas.drawBitmap(bitmap, m_diffCoords[i].left, m_diffCoords[i].top, mPaint);
                bitmap.recycle();
            }
            diffItems.recycle();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        bitmap = BitmapFactory.decodeResource(res, R.drawable.menu_title);
        staticBackgroundCanvas.drawBitmap(bitmap, 
                                          (background.getWidth() - bitmap.getWidth()) / 2 + deltaX, 
                                          deltaY, 
                                          mPaint);
        bitmap.recycle();
        background.recycle();
        
        // Restores the unscaled matrix so the next use of this canvas starts clean.
        staticBackgroundCanvas.restoreToCount(sc);
        
        mHelpPanel = BitmapFactory.decodeResource(res, R.drawable.help_panel);
        final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Size 18 is in background units because the help text is drawn under the canvas scale.
        tp.setTextSize(18);
        // The text width and the 42/40 text offset below are fixed pixel insets inside the help
        // panel image.
        final int tw = mHelpPanel.getWidth() - 84 - 10;
        mHelpText = new StaticLayout[] { 
                new StaticLayout(res.getText(R.string.info10), tp, tw, Layout.Alignment.ALIGN_CENTER, 1, 0, false),
                new StaticLayout(res.getText(R.string.info11), tp, tw, Layout.Alignment.ALIGN_CENTER, 1, 0, false),
                new StaticLayout(res.getText(R.string.info12), tp, tw, Layout.Alignment.ALIGN_CENTER, 1, 0, false)
        };
        // Each help panel starts at its tile's x and is centred vertically on the tile's top edge;
        // this needs at least 13 tiles.
        mHelpPanelCoords = new Point[] {
                new Point(mItems[10].getPositionX(), mItems[10].getPositionY() - mHelpPanel.getHeight() / 2),
                new Point(mItems[11].getPositionX(), mItems[11].getPositionY() - mHelpPanel.getHeight() / 2),
                new Point(mItems[12].getPositionX(), mItems[12].getPositionY() - mHelpPanel.getHeight() / 2)
        };
        mHelpTextCoords = new Point[mHelpPanelCoords.length];
        for (int i = 0; i < mHelpTextCoords.length; i++)
            mHelpTextCoords[i] = new Point(mHelpPanelCoords[i].x + 42, mHelpPanelCoords[i].y + 40);

        // Created here so redraw has a target; redraw and doDraw depend on this method having run.
        mStaticForeground = Bitmap.createBitmap(cvWidth, cvHeight, Bitmap.Config.RGB_565);
        mStaticForegroundCanvas = new Canvas(mStaticForeground);
        
        mRedrawNeeded = true;
    }

    /**
     * Composites background, selected difficulty button and all tiles into the foreground, then
     * restarts the star animation clock.
     */
    private void redraw()
    {
        final Resources res = mParent.getResources();
        
        mStaticForegroundCanvas.drawBitmap(mStaticBackground, 0, 0, mPaint);
        int sc = mStaticForegroundCanvas.save();
        mStaticForegroundCanvas.scale(m_scale, m_scale);
        
        // draw difficulty level
        try
        {
            // The highlighted button image comes from a parallel resource array, indexed by the
            // current difficulty.
            TypedArray diffItems = res.obtainTypedArray(R.array.class.getField(DIFFICULTY_ITEMS_SELECTED_RES).getInt(null));
            Bitmap bitmap = BitmapFactory.decodeResource(res, diffItems.getResourceId(m_level, -1));
            mStaticForegroundCanvas.drawBitmap(bitmap, m_diffCoords[m_level].left, m_diffCoords[m_level].top, mPaint);
            bitmap.recycle();
            diffItems.recycle();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        for (int i = 0; i < mItems.length; i++)
            mItems[i].draw(mStaticForegroundCanvas);
        
        mStaticForegroundCanvas.restoreToCount(sc);
        // Restarting the star timing here makes the pulse begin anew after each state change.
        mCursor.m_initAnimTime = AnimationUtils.currentAnimationTimeMillis();
        
        mRedrawNeeded = false;
    }

    /**
     * Rebuilds the foreground only when flagged, then overlays per-frame content: one help panel
     * and the animated cursor.
     */
    @Override
    public void doDraw(Canvas canvas) 
    {
        if(mRedrawNeeded)
            redraw();
        
        canvas.drawBitmap(mStaticForeground, 0, 0, mPaint);
        int sc = canvas.save();
        canvas.scale(m_scale, m_scale);
        
        // The else-if chain shows at most one panel, preferring tile 10's, then 11's, then 12's.
        if(mShowHelp10)
        {
            canvas.drawBitmap(mHelpPanel, mHelpPanelCoords[0].x, mHelpPanelCoords[0].y, mPaint);
            int sv = canvas.save();
            canvas.translate(mHelpTextCoords[0].x, mHelpTextCoords[0].y);
            mHelpText[0].draw(canvas);
            canvas.restoreToCount(sv);
        }
        else if(mShowHelp11)
        {
            canvas.drawBitmap(mHelpPanel, mHelpPanelCoords[1].x, mHelpPanelCoords[1].y, mPaint);
            int sv = canvas.save();
            canvas.translate(mHelpTextCoords[1].x, mHelpTextCoords[1].y);
            mHelpText[1].draw(canvas);
            canvas.restoreToCount(sv);
        }
        else if(mShowHelp12)
        {
            canvas.drawBitmap(mHelpPanel, mHelpPanelCoords[2].x, mHelpPanelCoords[2].y, mPaint);
            int sv = canvas.save();
            canvas.translate(mHelpTextCoords[2].x, mHelpTextCoords[2].y);
            mHelpText[2].draw(canvas);
            canvas.restoreToCount(sv);
        }
        
        // The cursor index can equal the tile count once the last tile is completed, so the bound
        // check keeps it in range; the star grid's origin is offset by half the tile/star size
        // difference.
        if(mCursorIdx < mItems.length && !mItems[mCursorIdx].isLocked() && mItems[mCursorIdx].isAvailable())
            mCursor.draw(canvas, mItems[mCursorIdx].getPositionX() + (mItems[mCursorIdx].getWidth() - mCursor.getWidth()) / 2,
                              mItems[mCursorIdx].getPositionY() + (mItems[mCursorIdx].getHeight() - mCursor.getHeight()) / 2);
        
        canvas.restoreToCount(sc);
    }
    
    /**
     * Locks or unlocks every tile from index UNLOCKED_LEVELS onward and schedules a foreground
     * rebuild.
     */
    public void setLocked(boolean lock)
    {
        for(int i = UNLOCKED_LEVELS; i < mItems.length; i++)
            mItems[i].setLocked(lock);
        
        mRedrawNeeded = true;
    }
    
    public void setListener(MenuListener listener)
    {
        m_listener = listener;
    }

    /**
     * Handles only ACTION_DOWN, in background units; returns true when the tap was consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        int eventaction = event.getAction(); 

        int x = Math.round(event.getX() / m_scale);
        int y = Math.round(event.getY() / m_scale);

        switch (eventaction ) 
        { 
            case MotionEvent.ACTION_DOWN: 
            {
                // While a help panel is visible, any tap just dismisses it.
                if(mShowHelp10 || mShowHelp11 || mShowHelp12)
                {
                    mShowHelp10 = mShowHelp11 = mShowHelp12 = false;
                    return true;
                }

                for(int i = 0; i < mItems.length; i++)
                {
                    int pieceX = mItems[i].getPositionX();
                    int pieceY = mItems[i].getPositionY();

                    // Strict comparisons, so a tap exactly on a tile's edge misses it.
                    if((x > pieceX && y > pieceY) 
                            && (x < pieceX + mItems[i].getWidth() && y < pieceY + mItems[i].getHeight()))
                    {
                        // A locked tile reports onLockedContentPressed without returning, so
                        // checking goes on with later tiles, then the buttons.
                        if(!mItems[i].isLocked())
                        {
                            if(mItems[i].isAvailable())
                            {
                                if(m_listener != null)
                                    m_listener.onMenuItemActivated(i);
                                return true;
                            }
                            // An unavailable tile 10 to 12 opens its help panel; the panel is
                            // drawn on the next frame, as the flag is read only in doDraw.
                            switch(i)
                            {
                                case 10:
                                    mShowHelp10 = true;
                                    return true;
                                case 11:
                                    mShowHelp11 = true;
                                    return true;
                                case 12:
                                    mShowHelp12 = true;
                                    return true;
                                // Taps on other unavailable tiles are not consumed.
                                default:
                                    return false;
                            }
                        }
                        else if(m_listener != null)
                            m_listener.onLockedContentPressed();
                    }
                }
                
                // Selecting a difficulty changes which completion flags setCompleted writes and
                // which button is highlighted.
                for(int i = 0; i < m_diffCoords.length; i++)
                    if(m_diffCoords[i].contains(x, y))
                    {
                        m_level = i;
                        mRedrawNeeded = true;
                        return true;
                    }
                
                // The more-games button is reported as index -1.
                if(mMoreCoords.contains(x, y))
                {
                    if(m_listener != null)
                        m_listener.onMenuItemActivated(-1);
                    return true;
                }

                return false;
            } 
        } 
        
        return false;
    }
    
    /**
     * Clears the cursor and whole-difficulty flags; per-tile completion flags are left as they
     * are.
     */
    public void reset()
    {
        mCursorIdx = 0;
        for(int i = 0; i < Constants.LEVELS; i++)
            m_wholeLevelCompleted[i] = false;
        
        mRedrawNeeded = true;
    }
    
    public int getDifficulty()
    {
        return m_level;
    }
    
    public void setDifficulty(int level)
    {
        m_level = level;
        mRedrawNeeded = true;
    }
    
    /**
     * Marks the tile done at the current difficulty, advances the cursor past it and, if still
     * needed, rechecks whether tiles 0 to 9 are all done.
     */
    public void setCompleted(int menuItemIdx)
    {
        mItems[menuItemIdx].setCompleted(m_level, true);
        
        // The cursor only moves forward: completing tile 3 with cursor 2 gives 4, while completing
        // tile 1 with cursor 4 leaves it at 4.
        if(menuItemIdx >= mCursorIdx)
            mCursorIdx = menuItemIdx + 1;
        
        // Once a difficulty's flag is true it is not recomputed here; only reset or restoreState
        // clear it.
        if(!m_wholeLevelCompleted[m_level])
        {
            boolean completed = true;
            for(int i = 0; i < 10; i++)
                if(!mItems[i].isCompleted(m_level))
                {
                    completed = false;
                    break;
                }
            m_wholeLevelCompleted[m_level] = completed;
        }

        mRedrawNeeded = true;
    }
    
    /**
     * Writes one bitmask per tile under the prefixed key and commits synchronously.
     */
    public void saveState(SharedPreferences prefs)
    {
        final SharedPreferences.Editor editor = prefs.edit();
        for(int i = 0; i < mItems.length; i++)
        {
            final int completed = (mItems[i].isCompleted(Constants.EASY_LEVEL) ? EASY_MASK : 0)
                                  | (mItems[i].isCompleted(Constants.MEDIUM_LEVEL) ? MEDIUM_MASK : 0)
                                  | (mItems[i].isCompleted(Constants.HARD_LEVEL) ? HARD_MASK : 0);
            editor.putInt(COMPLETED_PREF_PUZZLE_PREFIX + i, completed);
        }
        editor.commit();
    }
    
    /**
     * Rebuilds completion flags, cursor and whole-difficulty flags from the saved bitmasks; a
     * missing key reads as 0.
     */
    public void restoreState(SharedPreferences prefs)
    {
        mCursorIdx = 0;
        for(int i = 0; i < mItems.length; i++)
        {
            final int avail = prefs.getInt(COMPLETED_PREF_PUZZLE_PREFIX + i, 0);
            mItems[i].setCompleted(Constants.EASY_LEVEL, (avail & EASY_MASK) != 0);
            mItems[i].setCompleted(Constants.MEDIUM_LEVEL, (avail & MEDIUM_MASK) != 0);
            mItems[i].setCompleted(Constants.HARD_LEVEL, (avail & HARD_MASK) != 0);
            
            // The cursor becomes the count of tiles with any completion: tiles 0, 1 and 2 saved
            // nonzero give cursor 3.
            if(avail > 0)
                mCursorIdx++;
        }
        
        boolean completed_easy = true, completed_medium = true, completed_hard = true;
        // Checks tiles 0 to 9 for each difficulty in one pass and stops early once all three are
        // known incomplete.
        for(int i = 0; i < 10; i++)
        {
            if(completed_easy && !mItems[i].isCompleted(Constants.EASY_LEVEL))
            {
                completed_easy = false;
                if(!completed_medium && !completed_hard)
                    break;
            }
            if(completed_medium && !mItems[i].isCompleted(Constants.MEDIUM_LEVEL))
            {
                completed_medium = false;
                if(!completed_easy && !completed_hard)
                    break;
            }
            if(completed_hard && !mItems[i].isCompleted(Constants.HARD_LEVEL))
            {
                completed_hard = false;
                if(!completed_medium && !completed_easy)
                    break;
            }
        }
        m_wholeLevelCompleted[Constants.EASY_LEVEL] = completed_easy;
        m_wholeLevelCompleted[Constants.MEDIUM_LEVEL] = completed_medium;
        m_wholeLevelCompleted[Constants.HARD_LEVEL] = completed_hard;

        mRedrawNeeded = true;
    }
    
    /**
     * Recycles and nulls each shared bitmap if present, then releases the cursor and every tile's
     * own picture.
     */
    @Override
    public void release()
    {
        if(mStaticBackground != null)
        {
            mStaticBackground.recycle();
            mStaticBackground = null;
        }
        if(mStaticForeground != null)
        {
            mStaticForeground.recycle();
            mStaticForeground = null;
        }
        if(m_unavailable != null)
        {
            m_unavailable.recycle();
            m_unavailable = null;
        }
        if(m_unavailable10 != null)
        {
            m_unavailable10.recycle();
            m_unavailable10 = null;
        }
        if(m_unavailable11 != null)
        {
            m_unavailable11.recycle();
            m_unavailable11 = null;
        }
        if(m_unavailable12 != null)
        {
            m_unavailable12.recycle();
            m_unavailable12 = null;
        }
        if(m_cursored != null)
        {
            m_cursored.recycle();
            m_cursored = null;
        }
        if(m_locked != null)
        {
            m_locked.recycle();
            m_locked = null;
        }
        if(m_easyCompleted != null)
        {
            m_easyCompleted.recycle();
            m_easyCompleted = null;
        }
        if(m_mediumCompleted != null)
        {
            m_mediumCompleted.recycle();
            m_mediumCompleted = null;
        }
        if(m_hardCompleted != null)
        {
            m_hardCompleted.recycle();
            m_hardCompleted = null;
        }
        if(mHelpPanel != null)
        {
            mHelpPanel.recycle();
            mHelpPanel = null;
        }
        if(mCursor != null)
            mCursor.release();
        if(mItems != null)
            for(int i = 0; i < mItems.length; i++)
                mItems[i].release();
    }
}
