package de.ei.eas2.rest.service;

/**
 * Names the {@link ResponseEntityConverterFactory} a controller asks for with
 * {@link ResponseEntityConverterFactoryQualifier}.
 */
public enum ResponseEntityConverterFactoryType {
    Receive
}
