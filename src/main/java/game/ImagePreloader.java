/*
 * Loads images and builds sprites a little at a time over repeated step calls, reporting a 0–100
 * progress value. One shared instance holds image and sprite matrices indexed by name index and
 * page. addEntries queues {index, page} sprite requests, and step first loads images listed in
 * cachedEntries, then creates the requested sprites. When a pass completes, the cached and
 * requested lists become the stale and loaded lists, which the next release call uses to drop
 * images and sprites that are no longer needed.
 */
package game;

import javax.microedition.lcdui.Image;

public final class ImagePreloader
{
	private Image images[][];
	public AnimatedSprite sprites[][];
	//entries are {index, page}, index -1 means no element
	private int requested[][];//requested elements
	private int cachedEntries[][];//last search  cached entries
	private int loadedEntries[][];//current loaded
	private int staleEntries[][];//no longer valid
	private int requestCount;
	private int imageCount;
	private int pageCount;
	private int totalSteps;//requestCount + imageCount
	private int cursor;
	public int progress;
	private boolean finished;//to cache there is nothing else to do
	private String[] spriteNames;
	private String[] imageNames;

	private static ImagePreloader instance;
	/**
	 * Only the first call's arguments build the instance; later calls return it unchanged,
	 * whatever they pass.
	 */
	public static ImagePreloader getInstance(String[] spriteNames, String[] imageNames, int total)
	{
		if (instance == null)
		{
			instance = new ImagePreloader(spriteNames, imageNames, total);
		}
		return instance;
	}
	
	private ImagePreloader(String[] spriteNames, String[] imageNames, int total)
	{
		this.spriteNames = spriteNames;
		this.imageNames = imageNames;
		imageCount = imageNames.length;
		
		requestCount = spriteNames.length;
		
		pageCount = total;
		images = new Image[imageCount][pageCount];
		sprites = new AnimatedSprite[requestCount][pageCount];
		// Each row is {i, 0}, so step loads page 0 of every named image.
		cachedEntries = new int[imageCount][2];
		for (int i = 0; i < imageCount; i++)
			cachedEntries[i][0] = i;
		resetState();
	}
	
	private void resetState()
	{
		cursor = 0;progress = 0;
		totalSteps = imageCount + requestCount;
		finished = false;released = false;
	}
	
	/**
	 * The first call keeps the passed array itself; later calls append into a new array, so 3
	 * queued plus 2 new gives 5 requests. Every call restarts cursor and progress.
	 */
	public final void addEntries(int[][] entries)
	{
		if(this.requested == null)
		{
			this.requested = entries;
			requestCount = (this.requested == null) ? 0 : this.requested.length;
			resetState();
			//the array will be loaded in PreLoading stage during update process
			return;
		}
		//use a different reference to take an array copy		
		int[][] temp = new int[entries.length + this.requested.length][2];
		System.arraycopy(this.requested, 0, temp, 0, this.requested.length);
		System.arraycopy(entries, 0, temp, this.requested.length, entries.length);
		this.requested = temp;
		
		requestCount = (this.requested == null) ? 0 : this.requested.length;
		resetState();
	}
	
	/**
	 * With imageCount at 0, a following step skips image loading and only creates newly added
	 * sprites; the loaded and stale lists stay for release.
	 */
	public final void reset()
	{
		requested = null;
		cachedEntries = null;
		requestCount = 0;
		imageCount = 0;
		resetState();
	}
	
	private boolean released;
	/**
	 * Runs once per cycle, guarded by released. Every stale image is dropped, but a loaded sprite
	 * is dropped only when no pending request has the same index and page.
	 */
	public final void release()
	{
		if(released) return;		
		//find redundant elements
		if (staleEntries != null)
			for (int i = 0; i < staleEntries.length; i++)
			{
				if( staleEntries[i][0] != -1 ) //release only real images, -1 is null 
					images[staleEntries[i][0]][staleEntries[i][1]] = null;
			}
		
		if (loadedEntries != null)
			for (int i = 0; i < loadedEntries.length; i++)
			{
				boolean stillRequested = false;
				if (requested != null)
					for (int j = 0; j < requested.length; j++)
					{
						if ((loadedEntries[i][0] == requested[j][0]) && (loadedEntries[i][1] == requested[j][1]))
							stillRequested = true;
					}
				if(stillRequested == false)
				{
					if( loadedEntries[i][0] != -1 ) //release only real images, -1 is null
						sprites[loadedEntries[i][0]][loadedEntries[i][1]] = null;
				}
			}
		
		released = true;
		System.gc();
	}
	
	/**
	 * Each call works until 100 ms have passed since it started, then returns progress.
	 */
	public final int step(int maximumMillisecondsPerStep)// min 100, just a reference.
	{
		if(finished) return 100; 
		long millis = System.currentTimeMillis();
		release();
		
		// The cursor covers imageCount image slots, then requestCount sprite slots. With 2 images
		// and 3 requests, totalSteps is 5, and after four steps progress is 400 / 5 = 80.
		while(cursor < totalSteps && (System.currentTimeMillis() - millis) < 100)
		{
			//load from [images] matrix, as 1st step is the image load...
			if (cursor < imageCount)
			{
				{
					int index, page;
					if((index=cachedEntries[cursor][0])!=-1 && 
								images[index][ (page=cachedEntries[cursor][1]) ] == null)
					{
						images[index][page] = GraphicsUtil.loadImage(imageNames[index], page);
					}
				}
			}
			else if (cursor - imageCount < requestCount)
			{
				int indx;
				if( (indx=requested[cursor - imageCount][0])!=-1 )
				{
					if(sprites[indx][ requested[cursor - imageCount][1] ]==null)
					sprites[indx][ requested[cursor - imageCount][1] ] = GraphicsUtil.createSpriteAt(spriteNames[indx], requested[cursor - imageCount][1] );
				}
			}
			cursor++;
			progress = (cursor * 100) / totalSteps;
		}
		if(cursor >= totalSteps )
		{
			staleEntries = cachedEntries;
			loadedEntries = requested;
			cachedEntries=null;			
			//reset
			requested = null;					
			// Zeroing the counts keeps a later pass from reading the nulled cachedEntries or
			// requested arrays.
			imageCount = 0;
			requestCount=0;
			released=false;			
			finished = true;
			return 100;
		}
		return progress;
	}
}
