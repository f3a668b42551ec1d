/*
 * Holds one AppKeyWord under the property name SmsKeyword.
 */
package com.valnevia.video.model;

public class ApiSmsKeyword {

    private AppKeyWord SmsKeyword;

    public AppKeyWord getSmsKeyword() {
        return SmsKeyword;
    }

    public void setSmsKeyword(AppKeyWord smsKeyword) {
        this.SmsKeyword = smsKeyword;
    }

}
