package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * Description (.aidef) of the AI model file stored beside a parameter.
 */
@Getter
@Setter
public class AiModelSourceModel {

    private String fileName;
    private Date uploadDate;
}
