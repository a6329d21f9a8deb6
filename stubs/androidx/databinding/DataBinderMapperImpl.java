// Stand-in for androidx.databinding.DataBinderMapperImpl, the registry that the data-binding
// compiler generates into an app (there is no such compiler here): it adds the app's mapper,
// app.racetime.databinding.AppDataBinderMapper, and through it the mappers it depends on.
package androidx.databinding;

import app.racetime.databinding.AppDataBinderMapper;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new AppDataBinderMapper());
    }
}
