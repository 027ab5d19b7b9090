package io.oblevik.core.domain.mp.functions;

import io.oblevik.core.domain.mp.FunctionImpl;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import lombok.Getter;
import lombok.Setter;

/**
 * Common part of the script implementations (Rhino, Groovy, Python): the source, its formal
 * arguments in declared order, and the legacy argument string ("ctx, a").
 */
@Entity
@Getter
@Setter
public abstract class ScriptFunction extends FunctionImpl {

    @Lob
    @Column(length = 1048576)
    private String body;

    @Column(length = 4000)
    private String legacyArgs;

    /** Arguments are owned rows: replacing the list deletes the old ones. */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "function_impl_id")
    @OrderColumn(name = "arg_order")
    private List<FunctionFormalArgument> arguments = new ArrayList<>();

    public void addArgument(FunctionFormalArgument argument) {
        arguments.add(argument);
    }
}
