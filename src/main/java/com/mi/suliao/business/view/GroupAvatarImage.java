/*
 * Builds and caches a square group-chat avatar: a coloured background with up to four circular
 * member avatars, laid out by member count. The memory and disk cache key is the group voip id
 * plus hashes of member avatar URLs from AvatarDataCache, so a changed URL there gives a new key.
 * loadInUiThread reads a finished composite from memory or disk on the calling thread when
 * doLoadInUiThread is set. getBitmap, also used by getHttpBitmap, reuses the disk copy or
 * downloads each member avatar through HttpImage, crops it to a circle, draws it on a Canvas and
 * writes the result to both caches. processImageView shows the result and then notifies the
 * optional listener.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.AvatarBmpCache;
import com.mi.suliao.business.cache.AvatarDataCache;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupAvatarImage extends BaseImage {
    /**
     * Public, and only read by getLoadingBitmap, so its value comes from outside this class.
     */
    public Bitmap loadingBitmap;
    public BitmapFilter filter = null;
    /**
     * Supplies the voip id and member ids for both the cache key and the drawing. getCacheKey and
     * getBitmap dereference it, so it must not be null.
     */
    protected Group mGroup = null;
    /**
     * Rebuilt on every getBitmap call. Once filled it holds one to four URLs, in tile order.
     */
    protected ArrayList<String> mAvatarUrls = new ArrayList<String>();

    
    /**
     * Optional. processImageView calls it after the bitmap is set, and null means no callback.
     */
    private HttpImage.DownloadCompletedListener listener;
    // Proxy method when use this class
    public void setDownloadCompletedListener(HttpImage.DownloadCompletedListener listener) {
        this.listener = listener;
    }

    public GroupAvatarImage(Group grp) {
        mGroup = grp;
    }

    /**
     * Picked by group voip id modulo the array length, so a group keeps the same colour. For
     * example, id 12 gives 12 % 5 = 2, which is group_circle_bg2.
     */
    public static final int[] GROUP_CIRCLE_BG = {R.drawable.group_circle_bg0, R.drawable.group_circle_bg1, R.drawable.group_circle_bg2, R.drawable.group_circle_bg3, R.drawable.group_circle_bg4};

    @Override
    public Bitmap getHttpBitmap(ImageCache imageCache) {
        // Group avatars are composed from member images, so the HTTP path just reuses getBitmap.
        return getBitmap(imageCache);
    }

    @Override
    public String getMemCacheKey() {
        return getCacheKey(); 
    }
    
    @Override
    public String getDiskCacheKey() {
        // Memory and disk share one key, so a disk hit can be promoted to memory under the same
        // name.
        return getCacheKey();
    }
    
    /**
     * Appends "_" plus the MD5 of each avatar URL to the group voip id, for up to four members
     * sorted by id. It skips the current user and anyone without a URL in AvatarDataCache. When
     * fewer than four were found, the current user's hash is appended with no separator. For
     * example, group 1001 with members hashed a and b plus the user hashed u gives "1001_a_bu".
     */
    private String getCacheKey() {
        List<Long> voipIds = mGroup.getGroupMemberVuidList();
        // Sorting makes the key independent of the order in which the group returns its member
        // ids.
        Collections.sort(voipIds);

        int size = 0;
        StringBuffer sb = new StringBuffer("");
        sb.append(mGroup.getVoipID());
        for (long id : voipIds) {
            if (id == VTAccountManager.getInstance().getVoipIdAsLong())
                continue;
            
            String picUrl = AvatarDataCache.getInstance().getAvatarUrlByVoipId(id);
            if(TextUtils.isEmpty(picUrl))
                continue;
            
            sb.append("_").append(AvatarDataCache.getInstance().getUrlMd5(picUrl));
            
            // Stops at four hashes, the most tiles a layout draws.
            if(++size >= 4)
                break;
        }
        
        if(size < 4)
            sb.append(AvatarDataCache.getInstance().getUrlMd5(VTAccountManager.getInstance().getAvatarUrl()));
        
        return sb.toString(); 
    }
    

    @Override
    public Bitmap getLoadingBitmap() {
        return this.loadingBitmap;
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap result) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(result);
        if (listener != null)
            listener.onComplete(imageView, result);
            
    }

    /**
     * Looks in the memory cache first, then decodes the disk cache file. Returns true whenever a
     * bitmap was found, including one 4096 px or more on a side, which is neither cached nor
     * shown.
     */
    public boolean loadInUiThread(ImageCache imageCache, ImageView imageView) {
        Bitmap bmp = imageCache.getBitmapFromMemCache(getMemCacheKey());

        if (bmp == null) {
            String path = imageCache.getDiskLruCache().getCacheFilePath(getDiskCacheKey());
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                bmp = ImageLoader.getBitmap(path, 100 * 1024);
            }

            if (bmp != null && (bmp.getWidth() < 4096) && (bmp.getHeight() < 4096)){
                imageCache.addBitmapToMemCache(getMemCacheKey(), bmp);
            }
        }

        if (bmp != null && (bmp.getWidth() < 4096) && (bmp.getHeight() < 4096)) {
            // processImageView sets the same bitmap again and then runs the listener.
            imageView.setImageBitmap(bmp);
            processImageView(imageView, bmp);
        }

        return bmp != null;
    }

    @Override
    public boolean preLoadCheck(ImageCache imageCache, ImageView imageView) {
        // doLoadInUiThread comes from BaseImage. When it is false, no synchronous attempt is made
        // and false is returned.
        if (this.doLoadInUiThread) {
            return loadInUiThread(imageCache, imageView);
        }
        return false;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }

    @Override 
    public boolean needGetFromHttp() {
       return super.needGetFromHttp(); 
    }

    @Override 
    public Bitmap getBitmap(final ImageCache imageCache) {
        // ps returns an id that pe takes at the end to close this timing entry.
        int timingId = VoipLog.ps("GroupAvatarImage getBitmap");

        VoipLog.v("GroupAvatarImage getBitmap, key=" + getDiskCacheKey() + ", groupName=" + mGroup.getName());

        Bitmap groupAvaBmp = null;
        
        // path stays null when there is no cache or disk cache, so imageCache is non-null inside
        // the block below.
        String path = (imageCache == null || imageCache.getDiskLruCache() == null) ? null : imageCache.getDiskLruCache().getCacheFilePath(getDiskCacheKey());
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            // A decodable disk copy is promoted to memory and returned without redrawing anything.
            groupAvaBmp = ImageLoader.getBitmap(path, 400 * 100);
            if(groupAvaBmp != null) {
                imageCache.addBitmapToMemCache(getMemCacheKey(), groupAvaBmp);
                return groupAvaBmp;
            }
        }

        // Members are read from the database here, not from the group id list that getCacheKey
        // uses. Sorting by voip id ascending fixes which four members are drawn and which tile
        // each one gets.
        List<GroupMember> members = GroupMemberDao.getInstance().getGroupMembersFromGroup(mGroup.getVoipID());
        Collections.sort(members, new Comparator<GroupMember>() {
            @Override
            public int compare(GroupMember object1, GroupMember object2) {
                return Long.valueOf(object1.getVoipID()).compareTo(object2.getVoipID());
            }
        });

        // Collects up to 4 avatar URLs of members other than the current user. The URL of a user
        // in UserCache wins over the one stored on the member row, and members with neither are
        // skipped. mAvatarUrls is a field, so it is cleared first to drop entries from an earlier
        // call.
        mAvatarUrls.clear();
        if(members != null) {
            int imageCount = members.size();
            for (int i = 0; i < imageCount; i++) {
                 if(mAvatarUrls.size() < 4 && (members.get(i).getVoipID() != VTAccountManager.getInstance().getVoipIdAsLong())) {
                    User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(members.get(i).getVoipID());
                    if (user != null && !TextUtils.isEmpty(user.getAvatarUrl())) {
                      mAvatarUrls.add(user.getAvatarUrl());
                    } else if(!TextUtils.isEmpty(members.get(i).getAvatarUrl())){
                      mAvatarUrls.add(members.get(i).getAvatarUrl());
                   }
                }
            }
        }
        
        // This fills a free slot with the current user's URL, so from here on mAvatarUrls always
        // has at least one entry. That keeps get(0) in range in the one-member and empty branches.
        if(mAvatarUrls.size() < 4)
            mAvatarUrls.add(VTAccountManager.getInstance().getAvatarUrl());
        
        Context cxt = GlobalData.app();
        // The decoded background drawable is scaled to groupAvaWidth when drawn.
        Bitmap bgBitmap = ((BitmapDrawable) cxt.getResources().getDrawable(GROUP_CIRCLE_BG[(int) (mGroup.getVoipID() % GROUP_CIRCLE_BG.length)])).getBitmap();
        int groupAvaWidth = cxt.getResources().getDimensionPixelSize(R.dimen.group_avatar_width);
        // A one-dip stroke in the divider colour outlines each circled tile.
        int strokeWidth = DisplayUtils.dip2px(1.0f);
        // Supplies getDefaultBoyBmp, which is drawn when a URL yields no bitmap or no URL is left.
        AvatarBmpCache acache = new AvatarBmpCache();
        int nCount = 0;
        int strokeColor = cxt.getResources().getColor(R.color.item_divider);

        // The layout is chosen by member count, not by how many URLs were found. Four or more
        // members give a 2x2 grid.
        if(members.size() >= 4) {
            int childAvaWidth = cxt.getResources().getDimensionPixelSize(R.dimen.groupmember_ava_width);
            int spaceWidth = DisplayUtils.dip2px(4.0f);
            // The distance between the two columns (and rows) puts the far tiles spaceWidth from
            // the edge. For example, width 100, space 8 and tile 50 give 34: tiles span 8..58 and
            // 42..92 and overlap by 16 px.
            int center2Center = groupAvaWidth - 2*spaceWidth - childAvaWidth;

            groupAvaBmp = Bitmap.createBitmap(groupAvaWidth, groupAvaWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(groupAvaBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Rect rectSrc = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            Rect rectDst = new Rect(0, 0, groupAvaWidth, groupAvaWidth);
            canvas.drawBitmap(bgBitmap, rectSrc, rectDst, null);

            // j indexes mAvatarUrls and advances with nCount. Tiles go top-left, top-right,
            // bottom-right, bottom-left, each drawn over the one before. If URLs run out and the
            // default bitmap is null, the loop stops and the remaining tiles stay empty.
            for(int j=0; nCount<4; nCount++ ) {
                Bitmap bitmap = null;
                if(j<mAvatarUrls.size()) {
                    String url = mAvatarUrls.get(j);
                    HttpImage image = new HttpImage(url);
                    // Every layout sets getFromHttp to true for the member images. Only the redraw
                    // below uses false.
                    image.getFromHttp = true;
                    bitmap = image.getBitmap(imageCache);
                    if(bitmap!=null) {
                        // Caches the member avatar under its own HttpImage keys. The redraw below
                        // fetches the same URL with getFromHttp false.
                        imageCache.addBitmapToDiskCache(image.getDiskCacheKey(), bitmap, Bitmap.CompressFormat.PNG, 100);
                        imageCache.addBitmapToMemCache(image.getMemCacheKey(), bitmap);
                    }
                } else {
                    if((bitmap = acache.getDefaultBoyBmp(true))==null)
                        break;
                }
                if(bitmap != null)
                    bitmap = ImageUtils.circleBitmap(bitmap, bitmap.getWidth()/2, strokeWidth, strokeColor);
                if(bitmap==null)
                    bitmap = acache.getDefaultBoyBmp(true);

                Rect rect = new Rect(spaceWidth, spaceWidth, spaceWidth+childAvaWidth, spaceWidth+childAvaWidth);
                if(2==nCount)
                    rect = new Rect(spaceWidth+center2Center, spaceWidth+center2Center, spaceWidth+center2Center+childAvaWidth, spaceWidth+center2Center+childAvaWidth);
                else if(1==nCount)
                    rect = new Rect(spaceWidth+center2Center, spaceWidth, spaceWidth+center2Center+childAvaWidth, spaceWidth+childAvaWidth);
                else if(3==nCount)
                    rect = new Rect(spaceWidth, spaceWidth+center2Center, spaceWidth+childAvaWidth, spaceWidth+center2Center+childAvaWidth);

                // The whole source bitmap is scaled into the tile rect.
                Rect rectSub = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, rectSub, rect, null);

                j++;
            }

            // Redraw the lower part of the first avatar so that it lies over the last one
            Bitmap bitmap = null;
            // mAvatarUrls always has an entry here, so this fetches tile 0's URL again, after the
            // loop stored it in both caches.
            if (mAvatarUrls.size() > 0) {
                String url = mAvatarUrls.get(0);
                HttpImage image = new HttpImage(url);
                image.getFromHttp = false;
                bitmap = image.getBitmap(imageCache);
            }

            if(bitmap!=null)
                bitmap = ImageUtils.circleBitmap(bitmap, bitmap.getWidth()/2, strokeWidth, strokeColor);
            if(bitmap==null)
                bitmap = acache.getDefaultBoyBmp(true);

            Rect rect = new Rect(spaceWidth, spaceWidth+center2Center, spaceWidth+childAvaWidth, spaceWidth+childAvaWidth);
            // The source top scales the overlap's start from tile pixels to bitmap pixels. With
            // the numbers above and a 100 px avatar, 100*34/50 = 68, so rows 68..100 go into y
            // 42..58. Each tile now lies over the previous one, and tile 0 over tile 3.
            Rect rectSub = new Rect(0, bitmap.getHeight()*center2Center/childAvaWidth, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, rectSub, rect, null);

        } else if(members.size() == 3) {

            // Three members: one tile centred at the top and two in the bottom corners, each
            // space02Width from the edges.
            int childAvaWidth = cxt.getResources().getDimensionPixelSize(R.dimen.groupmember_ava_width3);
            int spaceTopWidth = DisplayUtils.dip2px(0.33f);
            int space02Width = DisplayUtils.dip2px(3.33f);

            groupAvaBmp = Bitmap.createBitmap(groupAvaWidth, groupAvaWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(groupAvaBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Rect rectSrc = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            Rect rectDst = new Rect(0, 0, groupAvaWidth, groupAvaWidth);
            canvas.drawBitmap(bgBitmap, rectSrc, rectDst, null);

            // Keeps the circled first tile for the redraw after the loop, so it is not fetched
            // again.
            Bitmap ava3Bitmap = null;
            for(int j=0; nCount<3; nCount++ ) {
                Bitmap bitmap = null;

                if(j<mAvatarUrls.size()) {
                    String url = mAvatarUrls.get(j);
                    HttpImage image = new HttpImage(url);
                    image.getFromHttp = true;
                    bitmap = image.getBitmap(imageCache);
                    if(bitmap!=null) {
                        imageCache.addBitmapToDiskCache(image.getDiskCacheKey(), bitmap, Bitmap.CompressFormat.PNG, 100);
                        imageCache.addBitmapToMemCache(image.getMemCacheKey(), bitmap);
                    }
                } else {
                    if((bitmap = acache.getDefaultBoyBmp(true))==null)
                        break;
                }
                if(bitmap != null)
                    bitmap = ImageUtils.circleBitmap(bitmap, bitmap.getWidth()/2, strokeWidth, strokeColor);
                if(bitmap==null)
                    bitmap = acache.getDefaultBoyBmp(true);

                if(nCount==0)
                    ava3Bitmap = bitmap;

                // Tile 0 is centred horizontally. Tile 1 goes bottom-right and tile 2 bottom-left,
                // each over the previous one.
                Rect rect = new Rect((groupAvaWidth-childAvaWidth)/2, spaceTopWidth, (groupAvaWidth+childAvaWidth)/2, spaceTopWidth+childAvaWidth);
                if(1==nCount)
                    rect = new Rect(groupAvaWidth-childAvaWidth-space02Width, groupAvaWidth-childAvaWidth-space02Width, groupAvaWidth-space02Width, groupAvaWidth-space02Width);
                else if(2==nCount)
                    rect = new Rect(space02Width, groupAvaWidth-childAvaWidth-space02Width, space02Width+childAvaWidth, groupAvaWidth-space02Width);

                Rect rectSub = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, rectSub, rect, null);

                j++;
            }

            // Redraw the lower left quarter of the first avatar so that it lies over the third one
            Rect rect = new Rect((groupAvaWidth - childAvaWidth) / 2, spaceTopWidth+childAvaWidth/2, groupAvaWidth / 2, spaceTopWidth + childAvaWidth);
            // Draws the lower-left quarter of the saved bitmap into the matching quarter of tile
            // 0, which ends at the centre line. Tile 0 then lies over tile 2, as 1 lies over 0 and
            // 2 over 1.
            Rect rectSub = new Rect(0, ava3Bitmap.getHeight()/2, ava3Bitmap.getWidth()/2, ava3Bitmap.getHeight());
            canvas.drawBitmap(ava3Bitmap, rectSub, rect, null);

        } else if(members.size() == 2) {

            // Two members: two diagonal tiles, top-left and bottom-right, the second drawn over
            // the first.
            int childAvaWidth = cxt.getResources().getDimensionPixelSize(R.dimen.groupmember_ava_width2);
            int spaceWidth = DisplayUtils.dip2px(3.67f);
            int center2Center = groupAvaWidth - 2*spaceWidth - childAvaWidth;

            groupAvaBmp = Bitmap.createBitmap(groupAvaWidth, groupAvaWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(groupAvaBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Rect rectSrc = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            Rect rectDst = new Rect(0, 0, groupAvaWidth, groupAvaWidth);
            canvas.drawBitmap(bgBitmap, rectSrc, rectDst, null);

            // Walks mAvatarUrls from the end. With URLs [other, self], the current user goes
            // top-left and the other member bottom-right. With one URL, i reaches -1 and the
            // second tile falls back to the default bitmap.
            for(int i=mAvatarUrls.size()-1; nCount<2; nCount++ ) {
                Bitmap bitmap = null;
                if(i<mAvatarUrls.size() && i>=0) {
                    String url = mAvatarUrls.get(i);
                    HttpImage image = new HttpImage(url);
                    image.getFromHttp = true;
                    bitmap = image.getBitmap(imageCache);
                    if (bitmap != null) {
                        imageCache.addBitmapToDiskCache(image.getDiskCacheKey(), bitmap, Bitmap.CompressFormat.PNG, 100);
                        imageCache.addBitmapToMemCache(image.getMemCacheKey(), bitmap);
                    }
                }else {
                    if((bitmap = acache.getDefaultBoyBmp(true))==null)
                        break;
                }

                if(bitmap!=null)
                    bitmap = ImageUtils.circleBitmap(bitmap, bitmap.getWidth()/2, strokeWidth, strokeColor);
                if(bitmap==null)
                    bitmap = acache.getDefaultBoyBmp(true);

                Rect rect = new Rect(spaceWidth, spaceWidth, spaceWidth+childAvaWidth, spaceWidth+childAvaWidth);
                if(1==nCount)
                    rect = new Rect(spaceWidth+center2Center, spaceWidth+center2Center, spaceWidth+center2Center+childAvaWidth, spaceWidth+center2Center+childAvaWidth);

                Rect rectSub = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, rectSub, rect, null);

                i--;
            }

        } else if(members.size() == 1) {
            // One member: a single circle in the top-left, with no background and no stroke.
            int childAvaWidth = cxt.getResources().getDimensionPixelSize(R.dimen.groupmember_ava_width1);

            groupAvaBmp = Bitmap.createBitmap(groupAvaWidth, groupAvaWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(groupAvaBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            Bitmap bitmap = null;
            // nCount is 0 and mAvatarUrls is never empty here, so this reads its first entry.
            String url = mAvatarUrls.get(nCount);
            HttpImage image = new HttpImage(url);
            image.getFromHttp = true;
            bitmap = image.getBitmap(imageCache);
            if(bitmap!=null) {
                imageCache.addBitmapToDiskCache(image.getDiskCacheKey(), bitmap, Bitmap.CompressFormat.PNG, 100);
                imageCache.addBitmapToMemCache(image.getMemCacheKey(), bitmap);
            }

            if(bitmap!=null)
                bitmap = ImageUtils.circleBitmap(bitmap, bitmap.getWidth()/2, 0);
            if(bitmap==null)
                bitmap = acache.getDefaultBoyBmp(true);

            Rect rect = new Rect(0, 0, childAvaWidth, childAvaWidth);
            Rect rectSub = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, rectSub, rect, null);

        } else {
            int childAvaWidth = cxt.getResources().getDimensionPixelSize(R.dimen.groupmember_ava_width2);
            int spaceWidth = DisplayUtils.dip2px(3.67f);
            int center2Center = groupAvaWidth - 2*spaceWidth - childAvaWidth;

            groupAvaBmp = Bitmap.createBitmap(groupAvaWidth, groupAvaWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(groupAvaBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Rect rectSrc = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            Rect rectDst = new Rect(0, 0, groupAvaWidth, groupAvaWidth);
            canvas.drawBitmap(bgBitmap, rectSrc, rectDst, null);

            // nCount 0 draws the group_0members drawable flush with the bottom-right corner.
            // nCount 1 draws mAvatarUrls[0] over it, spaceWidth in from that corner; since no
            // member added a URL, this is the current user's.
            for(; nCount<2; nCount++ ) {
                Bitmap bitmap = null;
                if(nCount == 1) {
                    if (mAvatarUrls.size() > 0) {
                        String url = mAvatarUrls.get(nCount - 1);
                        HttpImage image = new HttpImage(url);
                        image.getFromHttp = true;
                        bitmap = image.getBitmap(imageCache);
                        if (bitmap != null) {
                            imageCache.addBitmapToDiskCache(image.getDiskCacheKey(), bitmap, Bitmap.CompressFormat.PNG, 100);
                            imageCache.addBitmapToMemCache(image.getMemCacheKey(), bitmap);
                        }
                    } else {
                        if ((bitmap = acache.getDefaultBoyBmp(true)) == null)
                            break;
                    }

                    if (bitmap != null)
                        bitmap = ImageUtils.circleBitmap(bitmap, bitmap.getWidth() / 2, strokeWidth, strokeColor);
                } else if(nCount == 0) {
                    bitmap = ((BitmapDrawable) GlobalData.app().getResources().getDrawable(R.drawable.group_0members)).getBitmap();
                }

                if(bitmap==null)
                    bitmap = acache.getDefaultBoyBmp(true);

                Rect rect = new Rect(groupAvaWidth-childAvaWidth, groupAvaWidth-childAvaWidth, groupAvaWidth, groupAvaWidth);
                if(1==nCount)
                    rect = new Rect(spaceWidth+center2Center, spaceWidth+center2Center, spaceWidth+center2Center+childAvaWidth, spaceWidth+center2Center+childAvaWidth);

                Rect rectSub = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, rectSub, rect, null);
            }
        }

        if(groupAvaBmp != null) {
            // Stores the composite under the group key so later loadInUiThread or getBitmap calls
            // find it. The key is recomputed here, so it reflects AvatarDataCache at this moment.
            imageCache.addBitmapToDiskCache(getDiskCacheKey(), groupAvaBmp, Bitmap.CompressFormat.PNG, 100);
            imageCache.addBitmapToMemCache(getMemCacheKey(), groupAvaBmp);
        }

        VoipLog.pe(timingId);
        return groupAvaBmp;
    }

}
