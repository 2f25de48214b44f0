/*
 * A greenDAO converter that maps BigDecimal values to and from text.
 */
package com.brarilor.mobile.splitcheck.dao;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.math.BigDecimal;

/** Stores BigDecimal properties as TEXT columns. */
public class BigDecimalConverter implements PropertyConverter<BigDecimal, String> {
    @Override
    public BigDecimal convertToEntityProperty(String databaseValue) {
        // Null and empty text both read back as null; other non-numeric text makes the BigDecimal
        // constructor throw.
        return databaseValue == null || databaseValue.isEmpty() ? null : new BigDecimal(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(BigDecimal entityProperty) {
        // toPlainString avoids exponent form, so 1E+3 is stored as 1000.
        return entityProperty == null ? null : entityProperty.toPlainString();
    }
}
