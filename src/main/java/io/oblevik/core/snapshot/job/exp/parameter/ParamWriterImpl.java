/*
 * Writes all snapshot files for one parameter under a base directory. It writes a TOML definition
 * built from the parameter and its matrix reference, and the matrix CSV when this parameter owns
 * its matrix. For an AI-model-sourced parameter with a loaded source, it also writes a second TOML
 * definition and the model file. The adapter derives each file's location from the base path.
 */
package io.oblevik.core.snapshot.job.exp.parameter;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.snapshot.model.AiModelSourceModelFactory;
import io.oblevik.core.snapshot.model.ParameterDtoAdapter;
import io.oblevik.core.snapshot.model.ParameterModelFactory;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import io.oblevik.runtime.core.datasource.snapshot.parameter.AiModelSourceModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ParamWriterImpl implements ParamWriter {

    private final SnapshotModelConverter<ParameterModel> parameterConverter;
    private final SnapshotModelConverter<AiModelSourceModel> aiModelSourceConverter;
    private final ParamMatrixWriter matrixWriter;
    private final AiModelSourceWriter aiModelSourceWriter;

    @Autowired
    public ParamWriterImpl(ParamMatrixWriter matrixWriter, AiModelSourceWriter aiModelSourceWriter) {
        this.matrixWriter = matrixWriter;
        this.aiModelSourceWriter = aiModelSourceWriter;
        // Each converter gets its own parser instance and binds to its own target model class.
        this.parameterConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class);
        this.aiModelSourceConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), AiModelSourceModel.class);
    }

    @Override
    public void write(Path path, ParameterDtoAdapter paramAdapter) throws IOException {
        ParameterDto parameter = paramAdapter.getParameter();
        AiModelSourceDto aiModelSource = paramAdapter.getAiModelSourceDto();
        // The definition is written first and always, whether or not any matrix or AI files
        // follow.
        parameterConverter.write(paramAdapter.getDefinitionPath(path),
                ParameterModelFactory.create(parameter, paramAdapter.getMatrixRef()));

        // A non-null matrix ref means an earlier parameter owns the shared matrix. Only the
        // reference goes into the definition, and no CSV is written here.
        if (paramAdapter.getMatrixRef() == null) {
            matrixWriter.write(paramAdapter.getMatrixPath(path), parameter);
        }

        // The source is null when the lookup during export found none; then neither AI file is
        // written.
        if (parameter.isAiModelSource() && Objects.nonNull(aiModelSource)) {
            aiModelSourceConverter.write(paramAdapter.getAiModelSourceDefinitionPath(path),
                    AiModelSourceModelFactory.toModel(aiModelSource));
            aiModelSourceWriter.write(paramAdapter.getAiModelPath(path), aiModelSource);
        }
    }
}
