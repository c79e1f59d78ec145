<?xml version="1.0" encoding="UTF-8"?>
<?name Serier med kontaktpersoner?>
<?description Varje serie med lagens kontaktpersoner och matcher?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="League">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@category, ' ', @name)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Teams/Team"/>
				<xsl:with-param name="cols" select="'name Contact/name Contact/phone Contact/email'"/>
				<xsl:with-param name="widths" select="'4 3 2 4'"/>
				<xsl:with-param name="heads">Lag|Kontaktperson|Telefon|E-post</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Matches/Match"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'nr dayName date time arena teams'"/>
				<xsl:with-param name="widths" select="'1 2 2 1 2 6'"/>
				<xsl:with-param name="heads">Nr|Dag|Datum|Tid|Plan|Match</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
