/*
 * Binds one LightModel to its inflated view. inflate picks a layout and the signal and arrow
 * images for the turn type. The set*Light methods then track which color is current, and the
 * update*Timeout methods print the model's countdown in seconds. Color flags make each change log
 * only once per transition.
 */
package sk.solnodor.semaforyba;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class LightHolder {
    LightModel model;
    View container;
    TextView tv;
    ImageView image;
    ImageView arrow_img;
    boolean is_red = false;
    boolean is_yellow = false;
    boolean is_green = false;

    LightHolder(LightModel m) {
        this.model = m;
    }
    public void setData(JSONObject l) {
        model.setData(l);
    }

    public void inflate(Context context, LinearLayout lights_container) {
        int resid = R.layout.lights_item;
        if (model.is_primary) resid = R.layout.lights_item_main;
        // An exact class match on MainService overrides the primary choice, so the service always
        // gets the overlay layout.
        if (context.getClass()==MainService.class) resid = R.layout.lights_overlay;
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (lights_container!=null) container = vi.inflate(resid, lights_container, false);
        else container = vi.inflate(resid, null, false);
        tv = (TextView) container.findViewById(R.id.tv_countdown);
        image = (ImageView) container.findViewById(R.id.img);

        // Indexed by turn type; entries left at 0 mean no image, so the layout's default image
        // stays, while turn_type 6 shows lights_6_0.
        int[] smimgs = new int[10];
        smimgs[6] = R.drawable.lights_6_0;
        smimgs[7] = R.drawable.lights_7_0;
        smimgs[8] = R.drawable.lights_8_0;

        int sm_res = resourceFor(smimgs, model.turn_type);
        if (sm_res!=0) image.setImageResource(sm_res);

        arrow_img = (ImageView) container.findViewById(R.id.img_arrow);

        // arrow image per turn type, 0 = no arrow
        int[] arrimgs = new int[10];
        arrimgs[1] = R.drawable.arrow_1;
        arrimgs[2] = R.drawable.arrow_2;
        arrimgs[3] = R.drawable.arrow_3;
        arrimgs[4] = R.drawable.arrow_4;
        arrimgs[5] = R.drawable.arrow_5;

        // Types 6 to 8 reuse arrows 4, 5 and 1; type 0, 9, any value of 10 or more and any
        // negative value all map to 0 and hide the arrow.
        arrimgs[6] = R.drawable.arrow_4;
        arrimgs[7] = R.drawable.arrow_5;
        arrimgs[8] = R.drawable.arrow_1;

        int arr_res = resourceFor(arrimgs, model.turn_type);
        if (arr_res==0) arrow_img.setVisibility(View.GONE);
        else arrow_img.setVisibility(View.VISIBLE);

        arrow_img.setImageResource(arr_res);

        // The tag lets code that holds only the view find this holder.
        container.setTag(this);

        is_green = false;
        is_yellow = false;

        // is_red is cleared first so that setRedLight passes its guard and logs the initial red
        // state.
        is_red = false;
        setRedLight(false);

    }

    public void setRedLight(boolean do_real_lights) {

        // Acts only on a change of color; repeated calls for the same color do nothing.
        if (!is_red) {
            is_red = true;
            is_green = false;
            is_yellow = false;

            ALog.l("light", "set red type "+model.turn_type + " id " + model.light_id);

        }
    }
    public void setYellowLight(boolean do_real_lights) {
        if (!is_yellow) {
            int[] yellowimgs = new int[]{
            };
            is_yellow = true;
            is_green = false;
            is_red = false;
            ALog.l("light", "set yellow type "+model.turn_type + " id " + model.light_id);
            int yellow_res = resourceFor(yellowimgs, model.turn_type);
            if (do_real_lights && yellow_res!=0) image.setImageResource(yellow_res);

        }
    }
    public void setGreenLight(boolean do_real_lights) {
        if (!is_green) {
            int[] greenimgs = new int[]{
            };
            is_green = true;
            is_yellow = false;
            is_red = false;
            ALog.l("light", "set green type "+model.turn_type + " id " + model.light_id);

            int green_res = resourceFor(greenimgs, model.turn_type);
            if (do_real_lights && green_res!=0) image.setImageResource(green_res);

        }
    }
    /**
     * Bounds-checked lookup: any index outside the array yields 0, which callers treat as no
     * resource.
     */
    private static int resourceFor(int[] resources, int index) {
        return (index >= 0 && index < resources.length) ? resources[index] : 0;
    }
    public void updateMainTimeout(TextView tv_countdown, long protect) {
        // countdown is in milliseconds, and the long division already drops the fraction, e.g.
        // 12999 gives 12; -1500 gives -1, which is shown as 0.
        int cur_timeout = (int)Math.floor(model.countdown / 1000);
        if (protect>0) tv_countdown.setText("");
        else tv_countdown.setText("" + Math.max(0, cur_timeout));
    }
    public void updateLightTimeout(long protect) {
        // The per-light label is blank while protect is positive or while the countdown is
        // negative.
        if (model.countdown>=0 && protect<=0) tv.setText((int)Math.floor(model.countdown / 1000) + "");
        else tv.setText("");

    }

}
