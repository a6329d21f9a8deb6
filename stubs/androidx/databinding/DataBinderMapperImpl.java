// Stand-in for androidx.databinding.DataBinderMapperImpl, the registry that the data-binding
// compiler generates into an app (there is no such compiler here): it adds the app's mapper,
// app.racetime.databinding.AppDataBinderMapper, and through it the mappers it depends on.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /** The app's mapper, loaded by name so that this runtime builds on its own. */
    static final String APP_MAPPER = "app.racetime.databinding.AppDataBinderMapper";

    DataBinderMapperImpl() {
        try {
            addMapper((DataBinderMapper) Class.forName(APP_MAPPER).getDeclaredConstructor()
                    .newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + APP_MAPPER, e);
        }
    }
}
