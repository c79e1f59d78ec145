<?xml version="1.0" encoding="UTF-8"?>
<?name Seriernas lag per serie?>
<?description Lagen i varje serie med kontaktperson och adress?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="League">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@category, ' ', @name)"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Teams/Team"/>
				<xsl:with-param name="cols" select="'name Contact/name Contact/phone Contact/email Contact/street Contact/postal Contact/city'"/>
				<xsl:with-param name="widths" select="'3 3 2 3 3 1 2'"/>
				<xsl:with-param name="heads">Lag|Kontaktperson|Telefon|E-post|Adress|Postnr|Ort</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
