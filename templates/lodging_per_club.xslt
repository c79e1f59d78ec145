<?xml version="1.0" encoding="UTF-8"?>
<?name Boende per klubb?>
<?description Klubbarna med boende, period och antal personer?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Boende per klubb</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Lodging/Stays/Stay/Clubs/Club"/>
			<xsl:with-param name="sort" select="'name'"/>
			<xsl:with-param name="cols" select="'name ^Lodging/name ^Stay/period teamPersons Admin/name Admin/phone'"/>
			<xsl:with-param name="widths" select="'4 3 3 1 3 2'"/>
			<xsl:with-param name="heads">Klubb|Boende|Period|Personer|Kontaktperson|Telefon</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
