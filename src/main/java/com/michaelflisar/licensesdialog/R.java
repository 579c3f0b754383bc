package com.michaelflisar.licensesdialog;

public final class R{public static final class raw{public static final int apache_license_2=2131230720;}
public static final class string{public static final int ld_back=2131296340;
public static final int ld_licenses=2131296341;
public static final int ld_loading=2131296342;}
public static final class id{public static final int llData=2131755262;
public static final int lvLicenses=2131755335;
public static final int tvAuthor=2131755265;
public static final int tvLibrary=2131755264;
public static final int tvLicense=2131755268;
public static final int tvLicenseType=2131755266;
public static final int tvLink=2131755267;
public static final int tvVersion=2131755263;}
public static final class layout{public static final int row_license=2130968677;
public static final int row_license_data=2130968678;
public static final int view_main=2130968692;}
}
