<?xml version="1.0" encoding="UTF-8"?>
<?name Matcher med domare?>
<?description Matchlista med domarna för varje match?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Matcher</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="heading">
			<xsl:with-param name="text" select="(//Matches/@title)[1]"/>
		</xsl:call-template>
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$matches"/>
			<xsl:with-param name="chrono" select="true()"/>
			<xsl:with-param name="cols" select="'nr date time arena categoryShort teams result referees'"/>
			<xsl:with-param name="widths" select="'1 2 1 2 1 5 2 5'"/>
			<xsl:with-param name="heads">Nr|Datum|Tid|Plan|Klass|Match|Resultat|Domare</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
