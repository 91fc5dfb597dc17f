/*
 * Holds a thread's numeric id, its name and its list of StackFrame objects, and converts them to
 * and from JSON through the App Center Model interface. read builds the frame list through
 * FrameListFactory, which creates each StackFrame, and each frame then reads its own fields.
 * equals and hashCode cover the id, the name and the whole frame list.
 */
package crash.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import model.factory.FrameListFactory;
import com.microsoft.appcenter.ingestion.models.Model;
import com.microsoft.appcenter.ingestion.models.json.JSONUtils;

public class ThreadInfo implements Model {

    private long id;
    private String name;
    private List<StackFrame> frames;

    @Override
    public void write(JSONStringer writer) throws JSONException {
        JSONUtils.write(writer, "id", getId());
        JSONUtils.write(writer, "name", getName());
        JSONUtils.writeArray(writer, "frames", getFrames());
    }

    @Override
    public void read(JSONObject json) throws JSONException {
        // getLong throws JSONException when the id key is missing or can't be read as a number, so
        // the id is required, while name and frames are optional.
        this.setId(json.getLong("id"));
        this.setName(json.optString("name", null));
        this.setFrames(JSONUtils.readArray(json, "frames", FrameListFactory.getInstance()));
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ThreadInfo that = (ThreadInfo) o;

        if (this.id != that.id) {
            return false;
        }
        if (this.name != null ? !this.name.equals(that.name) : that.name != null) {
            return false;
        }
        // List equality compares the frames one by one, in order, through StackFrame.equals.
        return this.frames != null ? this.frames.equals(that.frames) : that.frames == null;
    }


    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves. For example, id
        // 4294967297 (2^32+1) gives 2^32, which casts to 0.
        int result = (int) (this.id ^ (this.id >>> 32));
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        result = 31 * result + (this.frames != null ? this.frames.hashCode() : 0);
        return result;
    }

    public List<StackFrame> getFrames() {
        return this.frames;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setFrames(final List<StackFrame> frames) {
        this.frames = frames;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
