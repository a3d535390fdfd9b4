/*
 * Mutable holder for the text fields that decodeBarcode pulls from one ID card. Being Serializable
 * lets it travel in the result Intent as the BARCODE_OBJECT extra, which the tests read back with
 * getSerializableExtra.
 */
package co.com.misania.barcode;

import java.io.Serializable;

/**
 * The fields that decodeBarcode reads from an ID card's PDF417 text.
 */
public class BarcodeCedulaDTO implements Serializable {

    /**
     * Card number with leading zeros dropped; in the tests the digits 0012345678 come back as
     * 12345678.
     */
    private String cedula;
    private String primerApellido;
    private String segundoApellido;
    private String primerNombre;
    /**
     * Empty string, not null, when the card text has no second-name field (see assertCard).
     */
    private String segundoNombre;
    /**
     * One letter, e.g. F in the tests.
     */
    private String sexo;
    /**
     * Birth date as eight digits, year first, e.g. 19900521.
     */
    private String fechaNacimiento;
    /**
     * Blood group with its sign, e.g. O+.
     */
    private String rh;

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getPrimerApellido() {
        return primerApellido;
    }

    public void setPrimerApellido(String primerApellido) {
        this.primerApellido = primerApellido;
    }

    public String getSegundoApellido() {
        return segundoApellido;
    }

    public void setSegundoApellido(String segundoApellido) {
        this.segundoApellido = segundoApellido;
    }

    public String getPrimerNombre() {
        return primerNombre;
    }

    public void setPrimerNombre(String primerNombre) {
        this.primerNombre = primerNombre;
    }

    public String getSegundoNombre() {
        return segundoNombre;
    }

    public void setSegundoNombre(String segundoNombre) {
        this.segundoNombre = segundoNombre;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getFechaNacimiento() {
        return fechaNacimiento;
    }

    public void setFechaNacimiento(String fechaNacimiento) {
        this.fechaNacimiento = fechaNacimiento;
    }

    public String getRh() {
        return rh;
    }

    public void setRh(String rh) {
        this.rh = rh;
    }
}
