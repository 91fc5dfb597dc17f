/*
 * Holds one stack frame (class, method, line number and file name) and converts it to and from
 * JSON through the App Center Model interface. write emits the four fields under fixed keys and
 * read fills them back from the same keys, so a frame survives a JSON round trip. equals and
 * hashCode compare all four fields and treat null as a value of its own, which lets frames be
 * compared inside lists such as a thread's frame list.
 */
package crash.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import com.microsoft.appcenter.ingestion.models.Model;
import com.microsoft.appcenter.ingestion.models.json.JSONUtils;

public class StackFrame implements Model {

    private String className;
    private String methodName;
    /**
     * Boxed so the field can be null; equals and hashCode handle null as a distinct value, not as
     * 0.
     */
    private Integer lineNumber;
    private String fileName;

    /**
     * Keys written here must match the keys that read looks up, or a round trip loses fields.
     */
    @Override
    public void write(JSONStringer writer) throws JSONException {
        JSONUtils.write(writer, "className", getClassName());
        JSONUtils.write(writer, "methodName", getMethodName());
        JSONUtils.write(writer, "lineNumber", getLineNumber());
        JSONUtils.write(writer, "fileName", getFileName());
    }

    @Override
    public void read(JSONObject json) throws JSONException {
        // optString with a null fallback leaves the field null when the key is absent, rather than
        // setting an empty string.
        this.setClassName(json.optString("className", null));
        this.setMethodName(json.optString("methodName", null));
        this.setLineNumber(JSONUtils.readInteger(json, "lineNumber"));
        this.setFileName(json.optString("fileName", null));
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final StackFrame that = (StackFrame) o;

        // Each field check is null-safe: two nulls match, while a null and a non-null value
        // differ.
        if (this.className != null ? !this.className.equals(that.className) : that.className != null) {
            return false;
        }
        if (this.methodName != null ? !this.methodName.equals(that.methodName) : that.methodName != null) {
            return false;
        }
        if (this.lineNumber != null ? !this.lineNumber.equals(that.lineNumber) : that.lineNumber != null) {
            return false;
        }
        return this.fileName != null ? this.fileName.equals(that.fileName) : that.fileName == null;
    }


    public int hashCode() {
        // Uses the same four fields as equals, in the same order, so equal frames hash equally,
        // and a null field adds 0. For example, with only methodName "a" set: 0, then 31*0+97=97,
        // then 31*97=3007, then 31*3007=93217.
        int result = (this.className != null) ? this.className.hashCode() : 0;
        result = 31 * result + ((this.methodName != null) ? this.methodName.hashCode() : 0);
        result = 31 * result + ((this.lineNumber != null) ? this.lineNumber.hashCode() : 0);
        result = 31 * result + ((this.fileName != null) ? this.fileName.hashCode() : 0);
        return result;
    }

    public String getClassName() {
        return this.className;
    }

    public String getFileName() {
        return this.fileName;
    }

    public Integer getLineNumber() {
        return this.lineNumber;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setLineNumber(final Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }
}
