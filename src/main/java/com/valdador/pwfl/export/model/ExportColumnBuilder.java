/*
 * Builds an ExportColumn in a chain: create starts an untyped builder, data retypes that same
 * builder to the row type so that by takes a function of it, and build maps every row through that
 * function. build needs both data and by.
 */
package com.valdador.pwfl.export.model;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds a column from rows and the function that gives each row's value.
 */
public class ExportColumnBuilder<T> {

    private String name;

    private List<T> data;

    private Function<T, ?> by;

    public static ExportColumnBuilder<Object> create() {
        return new ExportColumnBuilder<>();
    }

    public ExportColumnBuilder<T> name(String name) {
        this.name = name;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <D> ExportColumnBuilder<D> data(List<D> data) {
        // The same builder is returned under the new type, so a name set earlier is kept.
        ExportColumnBuilder<D> builder = (ExportColumnBuilder) this;
        builder.data = data;
        return builder;
    }

    public ExportColumnBuilder<T> by(Function<T, ?> by) {
        this.by = by;
        return this;
    }

    public ExportColumn build() {
        return new ExportColumn(name, data.stream().map(by).collect(Collectors.toList()));
    }
}
