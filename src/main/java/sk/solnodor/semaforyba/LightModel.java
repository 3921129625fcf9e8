/*
 * Holds one traffic light's data, filled from a JSON object through setData and carried between
 * components as a Parcelable.
 */
package sk.solnodor.semaforyba;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LightModel implements Parcelable {
    int light_id = 0;
    long countdown = 0;
    long green = 0;
    long protect = 0;
    int turn_type = 0;
    int from_direction = 0;
    int crossroad_id = 0;
    int from_angle = 0;
    String light_name;
    double lat;
    double lon;
    boolean is_primary = false;

    /**
     * Required by Parcelable to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<LightModel> CREATOR = new Creator<LightModel>() {
        @Override
        public LightModel createFromParcel(Parcel in) {
            return new LightModel(in);
        }

        @Override
        public LightModel[] newArray(int size) {
            return new LightModel[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misaligns every later field.
     */
    private LightModel(Parcel in) {
        this.light_id = in.readInt();
        this.green = in.readLong();
        this.protect = in.readLong();
        this.turn_type = in.readInt();
        this.from_direction = in.readInt();
        this.from_angle = in.readInt();
        this.light_name = in.readString();
        this.crossroad_id = in.readInt();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        // The flag travels as an int: 1 reads back as true, and any other value reads back as
        // false.
        this.is_primary = in.readInt() == 1;
    }

    LightModel(JSONObject l) {
        setData(l);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.light_id);
        dest.writeLong(this.green);
        dest.writeLong(this.protect);
        dest.writeInt(this.turn_type);
        dest.writeInt(this.from_direction);
        dest.writeInt(this.from_angle);
        dest.writeString(this.light_name);
        dest.writeInt(this.crossroad_id);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeInt(this.is_primary ? 1 : 0);
    }

    /**
     * Every key is required: the first missing or mistyped one throws, is caught and printed, and
     * leaves that field and all later ones with their previous values. countdown and is_primary
     * are not read here.
     */
    public void setData(JSONObject l) {
        try {
            light_id = l.getInt("light_id");
            green = l.getLong("green");

            turn_type = l.getInt("turn_type");
            from_direction = l.getInt("from_direction");
            from_angle = l.getInt("from_angle");
            light_name = l.getString("light_name");
            crossroad_id = l.getInt("crossroad_id");
            lat = l.getDouble("lat");
            lon = l.getDouble("lon");
            protect = l.getLong("protect");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
