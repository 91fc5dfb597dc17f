package model.factory;

import com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory;

import crash.model.ErrorReport;

/**
 * Shared singleton; create() builds a new, empty ErrorReport on every call.
 */
public class ErrorReportFactory extends AbstractLogFactory {
    private static final ErrorReportFactory INSTANCE = new ErrorReportFactory();

    private ErrorReportFactory() {
    }

    public static ErrorReportFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ErrorReport create() {
        return new ErrorReport();
    }
}
