package model.factory;

import crash.model.ErrorReport;

/**
 * Shared singleton; a() builds a new, empty ErrorReport on every call.
 */
public class ErrorReportFactory extends x1.a_2 {
    private static final ErrorReportFactory INSTANCE = new ErrorReportFactory();

    private ErrorReportFactory() {
    }

    public static ErrorReportFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ErrorReport a() {
        return new ErrorReport();
    }
}
