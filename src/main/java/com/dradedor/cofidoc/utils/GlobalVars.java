/*
 * String constants shared across the app: extra and bundle keys for the sync services, two result
 * codes, document type labels, profile names and status values. Callers compare or store these
 * exact strings, so changing a value breaks any data already saved with the old one.
 */
package com.dradedor.cofidoc.utils;

public class GlobalVars {

    //SYNC SERVICES CONSTANTS

    private static final String PACKAGE_NAME = "com.dradedor.cofidoc.services";
    /**
     * These three keys, unlike the ones below, are prefixed with PACKAGE_NAME, for example
     * "com.dradedor.cofidoc.services.RECEIVER".
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String PATIENT_ID = "PATIENT_ID";
    public static final String TRAJET_ID = "TRAJET_ID";
    public static final String BT_ID = "BT_ID";
    public static final String TITRE_LIEU = "TITRE_LIEU";
    public static final String CONDUCTEUR = "CONDUCTEUR";
    public static final String VEHICULE = "VEHICULE";
    public static final String VEHICULE_ID = "VEHICULE_ID";
    public static final String ORDO_ID = "ORDO_ID";
    /**
     * Result codes are plain ints, so a receiver tells success from failure only by comparing
     * against these two values.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    //DOC TYPE

    public static final String FICHE = "Fiche";
    /**
     * Type labels contain slashes and spaces, so they must be used as exact strings and not split
     * or trimmed.
     */
    public static final String ORDO_TRANSPORT = "Ordo/Transport";
    public static final String ORDO_KINE = "Ordo/Kine";
    public static final String BON_DE_TRANSPORT = "Bon de Transport";
    public static final String TRAJET_TICKET = "Trajet/Ticket";
    public static final String DROIT_SECU = "Droit Secu";
    public static final String MUTUELLE = "Mutuelle";
    public static final String AUTRE = "Autre";


    //PROFIL TYPE
    public static final String PROFIL_KINE = "KINE";
    public static final String PROFIL_TAXI = "TAXI";
    public static final String PROFIL_INFIRMIERE = "INFIRMIERE";

    //STATUT PATIENT
    public static final String STATUT_ACTIF = "actif";
    public static final String STATUT_INACTIF = "inactif";

    public static final String STATUT_TO_BILL = "TO BILL";
    public static final String STATUT_NOT_TO_BILL = "NOT TO BILL";
    public static final String STATUT_SENT = "SENT";
}
