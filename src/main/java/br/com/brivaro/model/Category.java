/*
 * ORMLite row for one area. Its id is assigned from outside rather than generated, so saving an
 * area with an id that already exists targets that row. order is passed to the previous and next
 * area lookups in EvaluationCategoryActivity, and errors is read by CategoryRowView to show the
 * pending count.
 */
package br.com.brivaro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * Area (categoria) of a checklist version. The itens and the error count of the last validation
 * are not stored.
 */
@DatabaseTable
public class Category {
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private Integer version_id;
    @DatabaseField
    private String version_name;
    @DatabaseField
    private Integer order;

    private List<Item> itens;
    /**
     * Zero means no pending items; CategoryRowView shows a count only when the value is above
     * zero.
     */
    private int errors;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVersion_id() {
        return version_id;
    }

    public void setVersion_id(Integer version_id) {
        this.version_id = version_id;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public List<Item> getItens() {
        return itens;
    }

    public void setItens(List<Item> itens) {
        this.itens = itens;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }
}
