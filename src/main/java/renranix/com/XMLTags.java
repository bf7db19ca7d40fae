/*
 * Holds the element and attribute names used to read and write the application's XML configuration
 * and export documents, as public string constants that callers use instead of typing tag text.
 * The class is final and has only static fields, so it is used by referring to these names, not by
 * making instances.
 */
package renranix.com;

/**
 * This class keeps tags for XML
 */
public final class XMLTags {
    public static final String Xname = "name";
    public static final String Xshortname = "shortname";
    public static final String Xlongname = "longname";
    public static final String Xuploadname = "uploadname";
    public static final String Xcomment = "comment";

    /**
     * Name of the export's root element; the version and metadata tags below sit under it.
     */
    public static final String XSIMS_Export = "SIMS_Export";

    public static final String Xversion = "version";
    /**
     * The top, middle and bottom metadata sections each hold MetaDatum entries, which carry the
     * column, sortable, editable, show-in-report and version number attributes declared next to
     * them.
     */
    public static final String XTopMetaData = "TopMetaData";
    public static final String XMiddleMetaData = "MiddleMetaData";
    public static final String XBottomMetaData = "BottomMetaData";
    public static final String XMetaDatum = "MetaDatum";
    public static final String Xcol_numb="col_numb";
    public static final String Xsortable="sortable";
    public static final String Xeditable="editable";
    public static final String Xshowinrep="show_in_rep";
    public static final String Xversion_numb="version_numb";

    /**
     * Tags for the configuration block: group, assay, study-group and view settings, each placed
     * by the row number attribute.
     */
    public static final String Xconfiguration = "configuration";
    /*this tag is used as study group or assay group*/
    public static final String XGroup="Group";
    public static final String XAssayConf="AssayConf";
    public static final String XSGConf="SGConf";
    public static final String XViewConf="ViewConf";

    public static final String Xrow_numb="row_numb";

    /**
     * Parameter type tags: basetype, attr1, attr2 and popup are the attributes that describe one
     * ParameterType.
     */
    public static final String XCommonParameterTypes="CommonParameterTypes";
    public static final String XParameterType="ParameterType";
    public static final String Xbasetype="basetype";
    public static final String Xattr1="attr1";
    public static final String Xattr2="attr2";
    public static final String Xpopup="popup";

    public static final String XTechnology="Technology";
    public static final String Xprefix="prefix";
    public static final String Xftp="ftp";
    /**
     * The tag text is "ppublic", not "public"; XML read or written through this constant must use
     * that spelling.
     */
    public static final String Xpublic="ppublic";
    public static final String XviewLevel="view_level";

    /**
     * Paired container and item tags; Dependency entries link an independent item to a dependent
     * one.
     */
    public static final String XIdentificies="Identificies";
    public static final String XIdentificy="Identificy";
    public static final String XDependencies="Dependencies";
    public static final String XDependency="Dependency";
    public static final String Xindependent="independent";
    public static final String Xdependent="dependent";

    /**
     * Relation types carry a reverse attribute alongside their name.
     */
    public static final String XRelationTypes="RelationTypes";
    public static final String Xreverse="reverse";

    public static final String XCommonVocabularies="CommonVocabularies";
    public static final String XVocabularies="Vocabularies";
    public static final String XVocabulary="Vocabulary";

    public static final String Xtable="table";

   /**
    * Vocabulary items are ordered by their seq_numb attribute.
    */
   public static final String XItem="Item";
   public static final String Xseq_numb="seq_numb";

    public static final String XParameterTypes="ParameterTypes";
    public static final String XDefaultCommonParameters="DefaultCommonParameters";
    public static final String XCommonParameters="CommonParameters";
    public static final String XParameter="Parameter";
    public static final String Xfilter="filter";
    public static final String Xcolumn="column";

    public static final String XParameters="Parameters";
    public static final String Xgroup="group";

     /**
      * File type tags: each FileType under DataFileTypes or ProtocolFileTypes carries a type and a
      * required flag.
      */
     public static final String Xtype="type";
     public static final String Xrequired="required";
     public static final String XDataFileTypes="DataFileTypes";
     public static final String XFileType="FileType";
     public static final String XProtocolFileTypes="ProtocolFileTypes";
    /**
     * Study groups and assays use a capitalised container tag with a lower-case child tag for each
     * entry.
     */
    public static final String XStudyGroups="StudyGroups";
    public static final String Xstudy="study";
    public static final String XAssays="Assays";
    public static final String Xassay="assay";

}
