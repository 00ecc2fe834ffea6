/*
 * Holds the application id, description and optional environment that configure the mobile keys
 * API, built through the nested Builder, which checks the two strings before calling the
 * package-private constructor. Callers may call the setters in any order and must call build last;
 * the resulting object is read only through plain accessors.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.tsm.Environment;

/**
 * Mandatory configuration for the mobile keys API.
 *
 */
public class ApiConfiguration {

    private final String applicationId;

    private final String applicationDescription;

    private final Environment environment;

    /**
     * Package-private, so code outside the package can only get instances from Builder.build,
     * which has already rejected a null or empty id and description.
     */
    ApiConfiguration(String applicationId, String applicationDescription, Environment environment) {
        this.applicationId = applicationId;
        this.applicationDescription = applicationDescription;
        this.environment = environment;
    }

    public String applicationId() {
        return applicationId;
    }

    public String applicationDescription() {
        return applicationDescription;
    }

    public Environment environment() {
        return environment;
    }

    public static class Builder {

        private String applicationId;
        private String applicationDescription;
        private Environment environment;

        /**
         *
         * @param applicationId application identifier, must not be empty
         * @return this builder
         */
        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Provide a description of the application.
         * @param applicationDescription description of the application, must not be empty
         * @return this builder
         */
        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }


        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        /**
         * Rejects a null or zero-length id or description with IllegalArgumentException, checking
         * the id first. Environment is never checked and may stay null: a builder given only an id
         * and a description yields a configuration whose environment() returns null.
         */
        public ApiConfiguration build() {
            if (applicationId == null || applicationId.length() == 0) {
                throw new IllegalArgumentException("Application id must be specified");
            }
            if (applicationDescription == null || applicationDescription.length() == 0) {
                throw new IllegalArgumentException("Application description must be specified");
            }
            return new ApiConfiguration(applicationId, applicationDescription, environment);
        }
    }
}
