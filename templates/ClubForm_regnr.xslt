<?xml version="1.0" encoding="UTF-8"?>
<?name Anmälningsnummer?>
<?description Klubbarna med anmälningsnummer?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Anmälningsnummer</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs"/>
			<xsl:with-param name="cols" select="'regId name teamCount regDate Admin/name Admin/phone'"/>
			<xsl:with-param name="widths" select="'1 4 1 2 3 2'"/>
			<xsl:with-param name="heads">Nr|Klubb|Lag|Anmäld|Kontaktperson|Telefon</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
