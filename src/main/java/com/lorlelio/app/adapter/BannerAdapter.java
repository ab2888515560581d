/*
 * Binds banner rows: a full-width banner image sized by the banner's width/height ratio, an
 * optional coupon-bonus label, and a horizontal strip of product tiles. Each strip is built once
 * per banner and cached in stripViews; later binds re-attach the cached strip to the current row
 * instead of building it again. Every tile gets an id from IdiUtils.generateViewId, which is
 * registered as a child click id. The tile's tag holds its product JSON, extended with the
 * computed rebate fee and the banner's coupon range and id, so a click handler can read it.
 */
package com.lorlelio.app.adapter;

import android.animation.Animator;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lorlelio.app.R;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.entity.BannerEntity;
import com.lorlelio.app.util.IdiUtils;
import com.lorlelio.app.util.Util;

import java.util.List;
import java.util.WeakHashMap;

public class BannerAdapter extends BaseQuickAdapter<BannerEntity,BaseViewHolder>{
    /**
     * Keeps each built item strip by its banner. Rebinding a row reuses its strip instead of
     * creating the views and image requests again; banners dropped by a refresh let go of theirs.
     */
    private WeakHashMap<BannerEntity, LinearLayout> stripViews=new WeakHashMap<BannerEntity,LinearLayout>();
    public BannerAdapter(int layoutResId, List data){
        super(layoutResId,data);
    }
    /**
     * Staggers the entry animation of the first five rows by 150 ms each, e.g. index 3 starts
     * after 450 ms; later rows keep the default start.
     */
    @Override
    protected void startAnim(Animator anim, int index) {
        super.startAnim(anim, index);
        if(index<5) {
            anim.setStartDelay(index * 150);
        }
    }
    @Override
    protected void convert(BaseViewHolder helper, BannerEntity item) {
        String imgUrl=item.getImageUrl();
        Uri uri= Uri.parse(imgUrl);
        SimpleDraweeView draweeView = helper.getView(R.id.banner_image);
        ViewGroup.LayoutParams layoutParams = draweeView.getLayoutParams();
        int screenWidth = Util.getScreenWidth(MyApplication.getContext());
        // The cast makes this float division, e.g. 750/300 = 2.5; a height of zero gives an
        // infinite or NaN ratio instead of an exception.
        float bannerRatio = (float) item.getWidth() / item.getHeight();
        layoutParams.width = screenWidth;
        // Leaves a 10 px bottom margin between rows.
        Util.setMargins(helper.getConvertView(),0,0,0,10);
        draweeView.setLayoutParams(layoutParams);
        draweeView.setAspectRatio(bannerRatio);
        draweeView.setImageURI(uri);
        helper.addOnClickListener(R.id.banner_image);
        int couponBonus=item.getCouponBonus();
        if (couponBonus > 0) {
            // Integer division drops the remainder, e.g. a bonus of 1050 shows as 10.
            helper.setText(R.id.banner_coupon_bonus,"送¥" + couponBonus/100  + "通用券");
            helper.getView(R.id.banner_coupon_bonus).setVisibility(View.VISIBLE);
        }else{
            helper.getView(R.id.banner_coupon_bonus).setVisibility(View.INVISIBLE);
        }
        final JSONArray items= item.getItems();
        HorizontalScrollView bannerItemsWrapper = helper.getView(R.id.banner_items_wrapper);
        // A strip is shown only when the banner has at least one item; otherwise the else branch
        // clears the wrapper.
        if(items!=null&&items.size()>0){
            // The holder may be recycled from another banner, so its previous strip is removed
            // first.
            bannerItemsWrapper.removeAllViews();
            LinearLayout ll=new LinearLayout(mContext);
            // Cached strip for this banner. Its children keep their generated ids, so their
            // click ids are registered again on this holder.
            LinearLayout stripView=stripViews.get(item);
            if(stripView!=null){
                int itemCount=stripView.getChildCount();
                for(int i=0;i<itemCount;i++){
                    View itemView = stripView.getChildAt(i);
                    int itemViewId=itemView.getId();
                    helper.addOnClickListener(itemViewId);
                }
                // The cached strip may still sit in another row's wrapper, and a view with a
                // parent cannot be added elsewhere, so it is detached first.
                HorizontalScrollView stripParent=(HorizontalScrollView)stripView.getParent();
                if (stripParent!=null){
                    stripParent.removeView(stripView);
                }
                bannerItemsWrapper.addView(stripView);
            }else{
                // The triangle stays hidden while the strip is being built and is shown again
                // below once the strip is attached.
                helper.setVisible(R.id.banner_item_triangle,false);
                // One listener is shared by the controllers of every tile in this strip.
                ControllerListener controllerListener = new BaseControllerListener<ImageInfo>(){
                    @Override
                    public void onFinalImageSet(String id,
                                                @Nullable ImageInfo imageInfo,
                                                @Nullable Animatable anim) {
                        if (imageInfo == null) {
                            return;
                        }
                        QualityInfo qualityInfo = imageInfo.getQualityInfo();
                    }
                    @Override
                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {}
                    @Override
                    public void onFailure(String id, Throwable throwable) {}
                };
                // The j<=20 bound caps a strip at 21 tiles, e.g. 30 items give tiles for indices 0
                // to 20.
                for(int j=0;j<items.size()&&j<=20;j++){
                    final LinearLayout subLl=new LinearLayout(mContext);
                    subLl.setOrientation(LinearLayout.VERTICAL);
                    JSONObject activityItem=(JSONObject)items.get(j);
                    Uri imageUri= Uri.parse(activityItem.getString("image"));
                    SimpleDraweeView imgDraweeView=new SimpleDraweeView(mContext);
                    ViewGroup.LayoutParams imgParams = new LinearLayout.LayoutParams(0, 0);
                    // A tile side is a quarter of screen width, integer-divided, times 1.2: 1080
                    // px gives 270 then 324.
                    imgParams.height=(int)((screenWidth/4)*1.2);
                    imgParams.width=(int)((screenWidth/4)*1.2);
                    imgDraweeView.setLayoutParams(imgParams);
                    imgDraweeView.setAspectRatio(1f);
                    imgDraweeView.setPadding(10,10,10,0);
                    // Resize options ask Fresco to decode the image at the tile size rather than
                    // at full size.
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(imgParams.width,imgParams.height)).build();
                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().
                            setControllerListener(controllerListener)
                            .setOldController(imgDraweeView.getController()).
                                    setImageRequest(request).
                                    build();
                    imgDraweeView.setController(controller);
                    subLl.addView(imgDraweeView);
                    String wapPrice=activityItem.getString("wap_price");
                    TextView wapTv=new TextView(mContext);
                    wapTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    wapTv.setPadding(8,0,0,0);
                    // Draws the original price struck through; the discounted price follows in the
                    // next text view.
                    wapTv.setPaintFlags(wapTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    wapTv.setText("￥ " + wapPrice);
                    wapTv.setTextColor(mContext.getResources().getColor(R.color.nav_no_active));
                    wapTv.setTextSize(11);
                    subLl.addView(wapTv);
                    // getInteger returns a boxed value, so a missing fanli throws on unboxing; a
                    // non-numeric wap_price makes Float.valueOf throw NumberFormatException.
                    int fanli=activityItem.getInteger("fanli");
                    // The price minus fanli percent of it: wap_price 100 with fanli 15 gives 100 -
                    // 15 = 85 before convertDecimal.
                    float realPrice= Util.convertDecimal(Float.valueOf(wapPrice) - (fanli *Float.valueOf(wapPrice)/100));
                    // These values are written into the same JSON object that becomes the tile tag
                    // below, so fanli_fee (15 in that example), the coupon range and banner_id
                    // reach the click handler.
                    activityItem.put("fanli_fee", Util.convertDecimal(Float.valueOf(wapPrice)-realPrice));
                    activityItem.put("max_coupon_fee",item.getMaxCouponFee());
                    activityItem.put("min_coupon_fee", item.getMinCouponFee());
                    activityItem.put("banner_id",item.getId());
                    TextView realTv=new TextView(mContext);
                    realTv.setPadding(5,0,0,0);
                    realTv.setText("￥ " + realPrice);
                    realTv.setTextColor(mContext.getResources().getColor(R.color.icon));
                    realTv.setTextSize(12);
                    subLl.addView(realTv);
                    int mId = IdiUtils.generateViewId();
                    subLl.setTag(R.id.banner_item_id,activityItem);
                    subLl.setId(mId);
                    // Registering the generated id lets the adapter's child-click callback tell
                    // which tile was tapped and read its tag.
                    helper.addOnClickListener(mId);
                    ll.addView(subLl);
                }
                // Later binds of this banner take the cached path above and skip building views
                // and image requests.
                stripViews.put(item,ll);
                bannerItemsWrapper.addView(ll);
            }
            helper.setVisible(R.id.banner_item_triangle,true);
        }else{
            // Recycled holders may still show another banner's strip, so the wrapper is emptied
            // and the triangle hidden.
            bannerItemsWrapper.removeAllViews();
            helper.setVisible(R.id.banner_item_triangle, false);
        }
    }
}
