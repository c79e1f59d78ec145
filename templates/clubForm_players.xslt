<?xml version="1.0" encoding="UTF-8"?>
<?name Alla spelare?>
<?description Alla anmälda spelare i en lista?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Spelare</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/Players/Player"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name shirtNbr name birthDate email otherClub'"/>
			<xsl:with-param name="widths" select="'3 3 1 4 2 3 2'"/>
			<xsl:with-param name="heads">Klubb|Lag|Nr|Spelare|Född|E-post|Annan klubb</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
