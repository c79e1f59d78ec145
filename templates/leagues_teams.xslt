<?xml version="1.0" encoding="UTF-8"?>
<?name Seriernas lag?>
<?description Alla lag i serierna med kontaktperson och adress?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Lag</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="League/Teams/Team"/>
			<xsl:with-param name="sort" select="'name'"/>
			<xsl:with-param name="cols" select="'name ../../name Contact/name Contact/phone Contact/email Contact/street Contact/postal Contact/city'"/>
			<xsl:with-param name="widths" select="'3 2 3 2 3 3 1 2'"/>
			<xsl:with-param name="heads">Lag|Serie|Kontaktperson|Telefon|E-post|Adress|Postnr|Ort</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
