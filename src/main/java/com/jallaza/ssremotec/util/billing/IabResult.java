/*
 * Pairs a billing response code with a readable message built from IabHelper.getResponseDesc.
 */
package com.jallaza.ssremotec.util.billing;

/**
 * Represents the result of an Inapp Billing operation.
 */
public class IabResult {
    int responseCode;
    String message;
    public IabResult(int response, String message) {
        this.responseCode = response;
        // A null or blank message is replaced by the code's description alone. Otherwise the
        // description is appended: (0, "done") gives "done (response: " + description of 0 + ")".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() { return message; }
    /**
     * Only code 0 counts as success; any other code, negative ones included, is a failure.
     */
    public boolean isSuccess() { return responseCode == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }

}
